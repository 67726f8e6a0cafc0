// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.aarch64;

public class SubstrateAArch64RegisterConfig {

    public boolean shouldPreserveFramePointer() {
        return false;
    }
    public static Object fp;
}
