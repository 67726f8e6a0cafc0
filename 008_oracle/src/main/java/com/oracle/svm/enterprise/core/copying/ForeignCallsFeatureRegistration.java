/*
 * Hosted-only service registration for automatically registered features; getClassName returns the
 * fully qualified name of the feature class to be registered.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ForeignCallsFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.plugins.arraycopy.ArrayCopyDelegateFeature";
    }
}
