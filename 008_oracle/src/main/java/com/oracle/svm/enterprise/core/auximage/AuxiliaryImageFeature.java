package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class AuxiliaryImageFeature implements InternalFeature {
    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        // Falls back to a provider that does not support auxiliary images if none is registered.
        if (!ImageSingletons.contains(AuxiliaryImageProvider.class)) {
            ImageSingletons.add(AuxiliaryImageProvider.class, new UnsupportedAuxiliaryImageProvider());
        }
    }
}
