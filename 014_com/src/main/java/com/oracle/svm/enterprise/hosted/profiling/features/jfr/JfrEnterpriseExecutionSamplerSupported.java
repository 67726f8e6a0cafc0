package com.oracle.svm.enterprise.hosted.profiling.features.jfr;

import com.oracle.svm.core.jfr.HasJfrSupport;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;

/**
 * Whether the image samples its own execution with JFR for the profiles: the sampling profiler is
 * on and the image has JFR.
 */
public final class JfrEnterpriseExecutionSamplerSupported {
    private JfrEnterpriseExecutionSamplerSupported() {
    }

    public static boolean isSupported() {
        // Both conditions must hold: the sampling option alone yields no samples in an image
        // without JFR.
        return ProfilingOptions.isSamplingProfilerEnabled() && HasJfrSupport.get();
    }
}
