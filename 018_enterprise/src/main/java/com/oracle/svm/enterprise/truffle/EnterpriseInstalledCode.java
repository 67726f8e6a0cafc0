/*
 * Installed code for an enterprise optimized call target that also records the
 * EnterpriseInstalledMethod whose code it holds. setAddress stores that method, getMethod returns
 * it, and clearAddress drops it again.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.thread.VMOperation;
import com.oracle.svm.truffle.api.SubstrateOptimizedCallTargetInstalledCode;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Subclass of {@link SubstrateOptimizedCallTargetInstalledCode} that remembers the
 * {@link EnterpriseInstalledMethod} it was installed for.
 */
final class EnterpriseInstalledCode extends SubstrateOptimizedCallTargetInstalledCode {
    /**
     * Null until setAddress runs, and null again after clearAddress.
     */
    private EnterpriseInstalledMethod method;

    EnterpriseInstalledCode(SubstrateEnterpriseOptimizedCallTarget callTarget) {
        super(callTarget);
    }

    public EnterpriseInstalledMethod getTypedMethod() {
        return method;
    }

    @Uninterruptible(reason = "Prevent safepoint.", mayBeInlined = true)
    public long getEntryPointAddress() {
        return entryPoint;
    }

    @Override
    @SuppressWarnings("hiding")
    public void setAddress(long address, ResolvedJavaMethod method) {
        // Fails unless a safepoint VM operation is in progress, and it runs before any state is
        // changed.
        VMOperation.guaranteeInProgressAtSafepoint("Must be at a safepoint");
        // A method of any other type fails this cast with ClassCastException before the superclass
        // sees the address.
        this.method = (EnterpriseInstalledMethod) method;
        super.setAddress(address, method);
    }

    @Override
    public void clearAddress() {
        method = null;
        super.clearAddress();
    }

    @Override
    public ResolvedJavaMethod getMethod() {
        return getTypedMethod();
    }
}
