/*
 * Names ProfilingFeature so that the automatic feature registration loads it, in hosted builds
 * only.
 */
package com.oracle.svm.enterprise.hosted.profiling.features;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfilingFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // This string must match ProfilingFeature's package and class name.
        return "com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature";
    }
}
