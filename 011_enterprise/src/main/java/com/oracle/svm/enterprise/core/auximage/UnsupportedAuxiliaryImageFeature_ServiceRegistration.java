/*
 * Names the UnsupportedAuxiliaryImageFeature class as a string for automatic feature registration;
 * the annotation limits this class to the image builder.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class UnsupportedAuxiliaryImageFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.auximage.UnsupportedAuxiliaryImageFeature";
    }
}
