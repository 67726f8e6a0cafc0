/*
 * Supplies the feature class r to automatic feature registration.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Registers {@link r} as an automatically registered feature.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class SbomFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // This must match r's package and class name exactly; after a rename it no longer
        // resolves.
        return "com.oracle.svm.enterprise.hosted.sbom.r";
    }
}
