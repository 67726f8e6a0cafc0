package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Service registration that names the feature class to be registered automatically.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class SboOutliningConcatRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // Resolved by name; this string must stay in step with the fully qualified name of the
        // feature class it registers.
        return "com.oracle.svm.enterprise.core.sboutlining.l";
    }
}
