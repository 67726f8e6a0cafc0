/*
 * Build-time feature that is active only in GraalOS builds, and only in the first image build. It
 * registers a runtime system property that selects VFORK as the process launch mechanism.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeSystemProperties;

@AutomaticallyRegisteredFeature
public class GraalOSFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return GraalOSUtils.isGraalOS() && ImageLayerBuildingSupport.firstImageBuild();
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        // Because of the first-build check in isInConfiguration, later layers do not register this
        // property again.
        RuntimeSystemProperties.register("jdk.lang.Process.launchMechanism", "VFORK");
    }
}
