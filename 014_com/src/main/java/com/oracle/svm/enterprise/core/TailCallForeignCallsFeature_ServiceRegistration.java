/*
 * Hosted-only registration entry that names the feature class by its exact fully qualified string,
 * so automatic feature registration can find and load that class.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class TailCallForeignCallsFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    public String getClassName() {
        return "com.oracle.svm.enterprise.core.TailCallForeignCallsFeature";
    }
}
