// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class VMOperationControl {
    public static class VMOperationThread {
        /** The image's thread that this thread runs as. */
        org.graalvm.nativeimage.IsolateThread isolateThread;
    }

    /** The thread that runs VM operations, if the image has one. */
    public static VMOperationThread getDedicatedVMOperationThread() {
        throw new UnsupportedOperationException("threads of the image exist only in a built image");
    }
}
