/*
 * Extends the default call-stack method info so that the safepoint slow-path entry also counts as
 * a sampling code entry. As methods receive indices, the first one whose formatted form equals
 * that of the slow-path descriptor is remembered. isSamplingCodeEntry then accepts that index in
 * addition to the default answer.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.enterprise.core.SafepointForeignCalls;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class SamplingEntryMethodInfo implements CallStackFrameMethodInfo {

    /**
     * Method index of the safepoint slow-path entry, or -1 until it has been registered.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int entryIndex;

    public SamplingEntryMethodInfo() {
        // -1 marks "not found yet" and allows addMethodInfo to record a match.
        this.entryIndex = -1;
    }

    @Override
    public void addMethodInfo(ResolvedJavaMethod method, int methodIndex) {
        CallStackFrameMethodInfo.super.addMethodInfo(method, methodIndex);
        // The default bookkeeping runs for every method. After the first match sets entryIndex,
        // later methods with the same formatted form do not replace it.
        if (entryIndex == -1 && formatted(method).equals(formatted(SafepointForeignCalls.enterSlowPathSafepointCheckDescriptor))) {
            entryIndex = methodIndex;
        }
    }

    @Override
    public boolean isSamplingCodeEntry(int methodIndex) {
        // Until a match is recorded, entryIndex stays -1, so this extra check can only accept an
        // index of -1.
        return CallStackFrameMethodInfo.super.isSamplingCodeEntry(methodIndex) || entryIndex == methodIndex;
    }
}
