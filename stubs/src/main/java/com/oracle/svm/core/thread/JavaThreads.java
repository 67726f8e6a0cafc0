// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class JavaThreads {

    public static Object getCurrentThreadLockHelper() {
        return null;
    }

    public static void setCurrentThreadLockHelper(Object arg0) {
    }

    /** The status of a thread as JVMTI numbers it; threads of the image have it only in a built image. */
    public static int getThreadStatus(Thread thread) {
        throw new UnsupportedOperationException("thread states exist only in a built image");
    }

    public static void setThreadStatus(Thread thread, int status) {
        throw new UnsupportedOperationException("thread states exist only in a built image");
    }
}
