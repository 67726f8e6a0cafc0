/*
 * Supplies, through getClassName, the fully qualified name of the profile inference feature class
 * to the automatic feature registration service. It holds no state.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Registers {@code ProfileInferenceFeature} by its class name as an automatically registered
 * feature.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfileInferenceFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    public ProfileInferenceFeature_ServiceRegistration() {
    }

    @Override
    public String getClassName() {
        // Returned as a plain string, so it must match the feature's package and class name
        // exactly.
        return "com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature";
    }
}
