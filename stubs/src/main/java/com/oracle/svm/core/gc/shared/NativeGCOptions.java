// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.gc.shared;

public class NativeGCOptions {

    public static class MaxRAMPercentage {

        public static Object getValue() {
            return null;
        }
    }
}
