/*
 * Hosted-only service registration for automatically registered features; getClassName returns the
 * fully qualified name of the feature class that the registration names.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class InvocationPluginsFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.copying.MemoryUtilPluginsFeature";
    }
}
