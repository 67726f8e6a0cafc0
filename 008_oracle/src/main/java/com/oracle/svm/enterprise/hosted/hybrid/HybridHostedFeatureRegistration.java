/*
 * Names the feature class, by its fully qualified name, for the automatic feature service
 * registration to load, and only in the hosted image builder.
 */
package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class HybridHostedFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.hybrid.StringInliningFeature";
    }
}
