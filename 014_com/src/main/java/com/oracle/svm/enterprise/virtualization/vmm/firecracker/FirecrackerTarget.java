/*
 * A target type whose config name is "firecracker"; the Firecracker feature activates only for
 * targets of this type.
 */
package com.oracle.svm.enterprise.virtualization.vmm.firecracker;

import com.oracle.svm.enterprise.virtualization.core.VirtualizationTarget;

/**
 * Firecracker target.
 */
public class FirecrackerTarget extends VirtualizationTarget {

    @Override
    public String getConfigName() {
        return "firecracker";
    }
}
