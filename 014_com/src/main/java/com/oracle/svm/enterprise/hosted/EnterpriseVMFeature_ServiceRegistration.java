/*
 * Names the enterprise VM feature class by its fully qualified name so automatic feature
 * registration can load it in the hosted build.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseVMFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.EnterpriseVMFeature";
    }
}
