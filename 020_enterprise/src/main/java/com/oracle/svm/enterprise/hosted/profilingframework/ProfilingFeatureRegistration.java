/*
 * Names the feature class that the automatic feature registration service loads during image
 * building, returning the fully qualified name of class d in this package.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfilingFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.profilingframework.d";
    }
}
