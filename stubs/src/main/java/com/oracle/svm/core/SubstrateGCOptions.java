// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** The garbage collector options that every collector of the builder shares. */
public class SubstrateGCOptions {
    /** Verifies the heap's structures at the points of a collection that check them. */
    public static final com.oracle.svm.core.option.RuntimeOptionKey<Boolean> VerifyHeap = new com.oracle.svm.core.option.RuntimeOptionKey<>(false);
    /** The collector prints a line for each collection. */
    public static final com.oracle.svm.core.option.RuntimeOptionKey<Boolean> VerboseGC = new com.oracle.svm.core.option.RuntimeOptionKey<>(false);
}
