/*
 * A target type whose config name is "qemu"; the QEMU feature activates only for targets of this
 * type.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.enterprise.virtualization.core.VirtualizationTarget;

/**
 * QEMU target.
 */
public class QEMUTarget extends VirtualizationTarget {

    @Override
    public String getConfigName() {
        return "qemu";
    }
}
