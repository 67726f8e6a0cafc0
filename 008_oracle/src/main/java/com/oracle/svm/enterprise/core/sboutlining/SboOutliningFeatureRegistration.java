package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Service registration that names the feature class to be registered automatically.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class SboOutliningFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // Resolved by name at registration time; this string must match the feature class's fully
        // qualified name exactly.
        return "com.oracle.svm.enterprise.core.sboutlining.SBOutliningFeature";
    }
}
