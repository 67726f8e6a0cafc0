// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class VMThreads {
    public static class StatusSupport {
        /** Each thread's status. */
        public static Object statusTL = com.oracle.svm.core.threadlocal.FastThreadLocalFactory.createWord("StatusSupport.statusTL");
    }
    /** The next thread in the list of threads. */
    public static Object nextTL = com.oracle.svm.core.threadlocal.FastThreadLocalFactory.createWord("VMThreads.nextTL");
    /** The first thread of the image's list of threads. */
    static org.graalvm.nativeimage.IsolateThread head;

    /** Outside a built image no thread is in the isolate's list: the first is the null thread. */
    public static org.graalvm.nativeimage.IsolateThread firstThread() {
        return new org.graalvm.nativeimage.IsolateThread() {
            @Override
            public long rawValue() {
                return 0;
            }
        };
    }

    public static org.graalvm.nativeimage.IsolateThread nextThread(org.graalvm.nativeimage.IsolateThread thread) {
        throw new UnsupportedOperationException("threads of the image exist only in a built image");
    }

    /** Fails unless the current thread holds the mutex of the thread list. */
    public static void guaranteeOwnsThreadMutex(String message) {
        throw new UnsupportedOperationException("threads of the image exist only in a built image");
    }
}
