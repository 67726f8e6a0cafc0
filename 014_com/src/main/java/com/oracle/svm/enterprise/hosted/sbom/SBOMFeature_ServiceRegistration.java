/*
 * Gives automatic feature registration the fully qualified SBOMFeature class name at build time.
 * Because it is a plain string, it must follow any rename or move.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class SBOMFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.sbom.SBOMFeature";
    }
}
