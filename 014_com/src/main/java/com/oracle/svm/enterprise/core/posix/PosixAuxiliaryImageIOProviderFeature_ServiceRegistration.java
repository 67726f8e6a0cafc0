/*
 * Hosted-only service registration that gives the feature class name as a fully qualified string,
 * so the feature is named without a direct class reference.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class PosixAuxiliaryImageIOProviderFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.posix.PosixAuxiliaryImageIOProviderFeature";
    }
}
