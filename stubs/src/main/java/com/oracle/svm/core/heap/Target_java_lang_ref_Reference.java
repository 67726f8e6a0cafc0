// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class Target_java_lang_ref_Reference {
}
