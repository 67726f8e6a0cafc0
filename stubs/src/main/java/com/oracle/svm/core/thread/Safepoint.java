// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class Safepoint {
    public static class Master {
        public static Master singleton() {
            return org.graalvm.nativeimage.ImageSingletons.lookup(Master.class);
        }
    }
}
