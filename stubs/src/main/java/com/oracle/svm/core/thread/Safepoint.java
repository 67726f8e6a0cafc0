// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class Safepoint {
    public static class Master {
        /** Whether a safepoint is requested or in progress, and the number of the last one. */
        volatile int safepointState;
        volatile long safepointId;

        public static Master singleton() {
            return org.graalvm.nativeimage.ImageSingletons.lookup(Master.class);
        }
    }
}
