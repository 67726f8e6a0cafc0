// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class Target_java_lang_ref_Reference {
    /** The fields of a reference that the collector reads and writes. */
    Object referent;
    java.lang.ref.Reference<?> next;
    java.lang.ref.Reference<?> discovered;
}
