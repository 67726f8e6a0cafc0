/*
 * Before analysis, registers an AuxiliaryImageProviderImpl as the AuxiliaryImageProvider image
 * singleton, unless a provider is already present, in which case that one is kept.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class AuxiliaryImageFeature implements InternalFeature {
    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        if (!ImageSingletons.contains(AuxiliaryImageProvider.class)) {
            ImageSingletons.add(AuxiliaryImageProvider.class, new AuxiliaryImageProviderImpl());
        }
    }
}
