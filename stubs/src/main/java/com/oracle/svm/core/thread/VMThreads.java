// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class VMThreads {
    public static class StatusSupport {
        public static Object statusTL;
    }
    public static Object nextTL;
}
