package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Ensures there is always an {@link AuxiliaryImageProvider} implementation. If none has been
 * registered before analysis, an {@link UnsupportedAuxiliaryImageProvider} is added.
 */
@AutomaticallyRegisteredFeature
class UnsupportedAuxiliaryImageFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // only applies to the first image build
        return ImageLayerBuildingSupport.firstImageBuild();
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        // A provider registered earlier by another feature takes precedence; the fallback is added
        // only when none exists, because adding a second one would fail.
        if (!ImageSingletons.contains(AuxiliaryImageProvider.class)) {
            ImageSingletons.add(AuxiliaryImageProvider.class, new UnsupportedAuxiliaryImageProvider());
        }
    }
}
