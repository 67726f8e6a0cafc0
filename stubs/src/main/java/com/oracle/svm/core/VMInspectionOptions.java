// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** The options and actions of inspecting a running image. */
public final class VMInspectionOptions {
    private VMInspectionOptions() {
    }

    /** Writes a dump of the heap of the running image. */
    public static void dumpImageHeap() {
        throw new UnsupportedOperationException("heaps are dumped only in a built image");
    }
}
