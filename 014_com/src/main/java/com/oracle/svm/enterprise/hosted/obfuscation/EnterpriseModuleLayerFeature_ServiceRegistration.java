/*
 * Gives the enterprise module-layer feature's fully qualified class name to automatic feature
 * registration; the class exists only in the hosted, image-building environment.
 */
package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseModuleLayerFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.obfuscation.EnterpriseModuleLayerFeature";
    }
}
