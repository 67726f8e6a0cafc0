package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.posix.PosixSubstrateSigprofHandlerFeature;
import com.oracle.svm.enterprise.profiling.ProfilingJFRSampler;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredFeature
public final class d extends PosixSubstrateSigprofHandlerFeature {

    @Override
    protected boolean shouldUseAsyncSampler() {
        // Without a ProfilingJFRSampler singleton the async sampler is used by default; otherwise the
        // singleton's setting decides.
        return !ImageSingletons.contains(ProfilingJFRSampler.class) || ProfilingJFRSampler.singleton().isAsyncSampler();
    }
}
