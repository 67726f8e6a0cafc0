// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class JavaThreads {

    private static final ThreadLocal<Object> currentThreadLockHelper = new ThreadLocal<>();
    /** How many threads that are not daemons run. */
    static final java.util.concurrent.atomic.AtomicInteger nonDaemonThreads = new java.util.concurrent.atomic.AtomicInteger();

    public static Object getCurrentThreadLockHelper() {
        return currentThreadLockHelper.get();
    }

    public static void setCurrentThreadLockHelper(Object arg0) {
        currentThreadLockHelper.set(arg0);
    }

    /** The status of a thread as JVMTI numbers it; threads of the image have it only in a built image. */
    public static int getThreadStatus(Thread thread) {
        throw new UnsupportedOperationException("thread states exist only in a built image");
    }

    public static void setThreadStatus(Thread thread, int status) {
        throw new UnsupportedOperationException("thread states exist only in a built image");
    }
}
