/*
 * Supplies PGOFeature's fully qualified class name as a string to the automatic feature service
 * registration, on the hosted platform only.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class PGOFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature";
    }
}
