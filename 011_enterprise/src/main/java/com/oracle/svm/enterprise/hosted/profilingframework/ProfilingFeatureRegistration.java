/*
 * Hosted-only registration that gives the automatic feature registration service the fully
 * qualified name of a feature class in the profiling framework package, as a string rather than a
 * class reference.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class ProfilingFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.profilingframework.d";
    }
}
