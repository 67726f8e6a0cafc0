// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.aarch64;

public class SubstrateAArch64RegisterConfig {

    public boolean shouldPreserveFramePointer() {
        return false;
    }
    /** The frame pointer register. */
    public static final jdk.vm.ci.code.Register fp = jdk.vm.ci.aarch64.AArch64.r29;
}
