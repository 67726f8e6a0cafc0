// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class CalleeSavedRegisters {

    /**
     * Always false in this stub; the real method asks whether the platform installed this class's
     * singleton.
     */
    public static boolean supportedByPlatform() {
        return false;
    }
}
