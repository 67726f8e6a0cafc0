/*
 * Hosted-only service entry that gives the loader feature's fully qualified class name as a
 * string, so automatic feature registration can find it.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class AuxiliaryImageLoaderFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.auximage.AuxiliaryImageLoaderFeature";
    }
}
