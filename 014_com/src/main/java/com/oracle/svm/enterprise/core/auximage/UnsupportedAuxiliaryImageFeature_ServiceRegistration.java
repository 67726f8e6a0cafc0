/*
 * Build-time service entry that gives the fully qualified class name of
 * UnsupportedAuxiliaryImageFeature for automatic feature registration.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class UnsupportedAuxiliaryImageFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // This string must match that feature's package and class name exactly.
        return "com.oracle.svm.enterprise.core.auximage.UnsupportedAuxiliaryImageFeature";
    }
}
