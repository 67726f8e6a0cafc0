/*
 * Hosted-only service registration that names, by its fully qualified class name, the feature
 * class to be registered automatically.
 */
package com.oracle.svm.enterprise.core.graal.jdk;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class GraalFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // The class is named by text rather than by reference, so this string must match that
        // feature's package and simple name.
        return "com.oracle.svm.enterprise.core.graal.jdk.a";
    }
}
