/*
 * Extends call stack frame info so that the code offset of the sampling entry method is also
 * treated as a sampling code entry.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.enterprise.core.SamplingEntryPoints;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class SamplingEntryMethodInfo extends CallStackFrameMethodInfo {
    /**
     * A value of -1 means the entry method has not been seen yet; only its first offset is kept.
     */
    @UnknownPrimitiveField private int samplingIndex = -1;

    @Override
    public void addMethodInfo(ResolvedJavaMethod method, int codeOffset) {
        super.addMethodInfo(method, codeOffset);
        // Methods are matched by their formatted names, not by identity.
        if (samplingIndex == -1 && formatted(method).equals(formatted(SamplingEntryPoints.SAMPLING_ENTRY_METHOD))) {
            samplingIndex = codeOffset;
        }
    }

    @Override
    public boolean isSamplingCodeEntry(int codeOffset) {
        return super.isSamplingCodeEntry(codeOffset) || samplingIndex == codeOffset;
    }
}
