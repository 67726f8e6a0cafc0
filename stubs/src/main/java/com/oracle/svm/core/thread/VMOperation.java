// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class VMOperation {

    /** What the operation needs of the other threads. */
    public enum SystemEffect {
        SAFEPOINT
    }

    /** Fails unless a VM operation is running at a safepoint. */
    public static void guaranteeInProgressAtSafepoint(String message) {
        throw new UnsupportedOperationException("VM operations run only in a built image");
    }
}
