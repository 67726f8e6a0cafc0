/*
 * Names the feature class to register automatically in hosted builds. The string must match that
 * class's fully qualified name exactly, since nothing else links them.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ClassInitializationEliminationFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.phases.ClassInitializationEliminationFeature";
    }
}
