// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class JavaThreads {

    public static Object getCurrentThreadLockHelper() {
        return null;
    }

    public static void setCurrentThreadLockHelper(Object arg0) {
    }
}
