package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * If the feature is not configured, provide a stub to reject attempts of loading auxiliary images.
 */
@AutomaticallyRegisteredFeature
public class AuxiliaryImageFeature implements InternalFeature {
    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        // A provider registered by another feature before analysis takes precedence; the stub is
        // only installed when nothing else claimed the singleton.
        if (!ImageSingletons.contains(AuxiliaryImageProvider.class)) {
            ImageSingletons.add(AuxiliaryImageProvider.class, new StubAuxiliaryImageProvider());
        }
    }
}
