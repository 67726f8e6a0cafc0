// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix;

import com.oracle.svm.core.feature.InternalFeature;

/** Installs the handler of the profiling signal that takes samples. */
public class PosixSubstrateSigprofHandlerFeature implements InternalFeature {
    /** Whether samples are taken asynchronously in the signal handler; they are by default. */
    protected boolean shouldUseAsyncSampler() {
        return true;
    }
}
