/*
 * Hosted-only service registration that names a feature class for automatic registration, given as
 * a fully qualified class-name string rather than a class reference.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class CopyingFeatureServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.plugins.arraycopy.ArrayCopyFeature";
    }
}
