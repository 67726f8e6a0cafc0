/*
 * Hosted-only service registration that returns the name of p, this package's AMD64 feature class,
 * so that the feature is registered automatically.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseAMD64FeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.amd64.p";
    }
}
