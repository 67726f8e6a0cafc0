/*
 * Names the code-layout optimization feature class so the image builder can find and register it
 * automatically, and only at build time.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class EnterpriseCodeLayoutOptimizationFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        // Must stay in step with the feature's fully qualified class name, or registration points
        // at a missing class.
        return "com.oracle.svm.enterprise.hosted.code.layout.EnterpriseCodeLayoutOptimizationFeature";
    }
}
