package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Service registration that names the feature class to be registered automatically.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class SboOutliningSupportRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // The class is loaded by this exact fully qualified name, so renaming or moving the
        // feature class requires updating this string.
        return "com.oracle.svm.enterprise.core.sboutlining.SBOutliningFeature";
    }
}
