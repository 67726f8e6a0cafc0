/*
 * Adds one build-time step when the foreign API is enabled: before analysis, it registers
 * OutlinedSBMethodHolder as an arena accessor class with the SharedArenaSupport singleton,
 * provided that support is available.
 */
package com.oracle.svm.enterprise.hosted.foreign;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.sboutlining.OutlinedSBMethodHolder;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.SharedArenaSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class ForeignFunctionsEnterpriseFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // The feature exists only when the foreign API option is on, so beforeAnalysis never runs
        // otherwise.
        return SubstrateOptions.isForeignAPIEnabled();
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess beforeAnalysisAccess) {
        // The singleton is fetched only after this availability check, so a build without shared
        // arena support skips registration entirely.
        if (SharedArenaSupport.isAvailable()) {
            // The cast to the hosted implementation is what exposes getMetaAccess, which the
            // registration call needs in order to resolve the holder class.
            FeatureImpl.BeforeAnalysisAccessImpl access = (FeatureImpl.BeforeAnalysisAccessImpl) beforeAnalysisAccess;
            SharedArenaSupport.singleton().registerSafeArenaAccessorClass(access.getMetaAccess(), OutlinedSBMethodHolder.class);
        }
    }
}
