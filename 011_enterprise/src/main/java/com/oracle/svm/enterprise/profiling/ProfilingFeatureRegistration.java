package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Registers the profiling feature as a service with the features discovery contract.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfilingFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        // This must match the fully qualified name of the feature class, because it is loaded by
        // name.
        return "com.oracle.svm.enterprise.profiling.b";
    }
}
