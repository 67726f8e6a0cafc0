package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.enterprise.core.SamplingMethods;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * An extension of {@link CallStackFrameMethodInfo} which additionally treats the code entry of the
 * sampling method as a sampling code entry.
 */
public class ProfilingMethodInfo extends CallStackFrameMethodInfo {

    /**
     * Stays -1 until the sampling method's code entry is seen, so -1 means the entry is not yet
     * known.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class)//
    private int samplingEntry = -1;

    @Override
    public void addMethodInfo(ResolvedJavaMethod method, int codeEntry) {
        super.addMethodInfo(method, codeEntry);
        // Only the first matching entry is kept; methods are compared by their formatted name, not
        // by identity, so any method object with the same formatted name matches.
        if (samplingEntry == -1 && formatted(method).equals(formatted(SamplingMethods.samplingMethod))) {
            /*
             * Remember the code entry of the sampling method, so that it is reported as a sampling
             * code entry.
             */
            samplingEntry = codeEntry;
        }
    }

    /**
     * A pc counts as a sampling entry if the base class says so or it equals the remembered
     * sampling method entry.
     */
    @Override
    public boolean isSamplingCodeEntry(int pc) {
        return super.isSamplingCodeEntry(pc) || samplingEntry == pc;
    }
}
