/*
 * Decides whether the inherited SIGPROF handler feature uses the async sampler: yes when no
 * ProfilingState singleton is registered, otherwise when that state reports async sampling as
 * enabled.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.posix.PosixSubstrateSigprofHandlerFeature;
import com.oracle.svm.enterprise.profiling.ProfilingState;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredFeature
public final class PosixAsyncSamplerFeature extends PosixSubstrateSigprofHandlerFeature {
    @Override
    protected boolean shouldUseAsyncSampler() {
        return !ImageSingletons.contains(ProfilingState.class) || ProfilingState.singleton().isAsyncSamplingEnabled();
    }
}
