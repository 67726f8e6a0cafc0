// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class SubstrateControlFlowIntegrity {

    public static class CFIOptions {

        public static CFIOptions HW;
    }

    public static boolean enabled() {
        return false;
    }

    public static boolean useSoftwareCFI() {
        return false;
    }

    public static Object singleton() {
        return null;
    }

    public Object getCFIMode() {
        return null;
    }
}
