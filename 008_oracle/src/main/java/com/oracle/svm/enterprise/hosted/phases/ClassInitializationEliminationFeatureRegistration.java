/*
 * Names the feature class a of this package, by its fully qualified name, for automatic feature
 * registration; the type exists only on the hosted platform.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ClassInitializationEliminationFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.phases.a";
    }
}
