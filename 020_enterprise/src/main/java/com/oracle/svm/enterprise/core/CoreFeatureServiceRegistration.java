package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Registers the automatically registered feature of this package by its class name. See
 * Javadoc for {@link AutomaticallyRegisteredFeatureServiceRegistration} for more information.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class CoreFeatureServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // This must match the fully qualified name of the feature class au, or the feature is not
        // loaded.
        return "com.oracle.svm.enterprise.core.au";
    }
}
