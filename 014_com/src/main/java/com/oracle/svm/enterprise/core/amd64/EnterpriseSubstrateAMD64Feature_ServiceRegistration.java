/*
 * Names the feature class by its fully qualified string so the automatic feature registration can
 * find EnterpriseSubstrateAMD64Feature; the class exists only at image build time.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseSubstrateAMD64Feature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        // Must match the feature's package and class name exactly, or the lookup fails.
        return "com.oracle.svm.enterprise.core.amd64.EnterpriseSubstrateAMD64Feature";
    }

    public EnterpriseSubstrateAMD64Feature_ServiceRegistration() {
    }
}
