// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import com.oracle.svm.core.option.HostedOptionKey;

/** Whether the image supports inspection by monitoring tools (jvmstat, heap dumps). */
public final class VMInspection {
    public static final HostedOptionKey<Boolean> AllowVMInspection = new HostedOptionKey<>(false);

    private VMInspection() {
    }

    public static boolean isEnabled() {
        return AllowVMInspection.getValue();
    }
}
