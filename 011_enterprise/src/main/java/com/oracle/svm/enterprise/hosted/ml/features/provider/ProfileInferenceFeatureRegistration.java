/*
 * Names, as a string, the feature class that automatic feature registration should load. The
 * annotation limits this registration to the hosted, build-time platform.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfileInferenceFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature";
    }
}
