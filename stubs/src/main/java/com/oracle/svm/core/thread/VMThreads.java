// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class VMThreads {
    public static class StatusSupport {
        public static Object statusTL;
    }
    public static Object nextTL;

    public static org.graalvm.nativeimage.IsolateThread firstThread() {
        throw new UnsupportedOperationException("threads of the image exist only in a built image");
    }

    public static org.graalvm.nativeimage.IsolateThread nextThread(org.graalvm.nativeimage.IsolateThread thread) {
        throw new UnsupportedOperationException("threads of the image exist only in a built image");
    }

    /** Fails unless the current thread holds the mutex of the thread list. */
    public static void guaranteeOwnsThreadMutex(String message) {
        throw new UnsupportedOperationException("threads of the image exist only in a built image");
    }
}
