/*
 * Empty class that cannot be instantiated and carries the InternalVMMethod annotation.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.guest.staging.jdk.InternalVMMethod;

@InternalVMMethod
public final class OutlinedSBMethodHolder {
    private OutlinedSBMethodHolder() {
    }
}
