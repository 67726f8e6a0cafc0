/*
 * Registers, on every OS except Windows, an EnterpriseRuntimeSupport singleton built from the
 * image class loader's class path.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.OS;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.EnterpriseRuntimeSupport;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class EnterpriseFeature implements Feature {

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Returning false on Windows excludes the feature there, so no singleton is registered.
        return OS.getCurrent() != OS.WINDOWS;
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The access is cast to the hosted implementation to reach the image class loader.
        ImageSingletons.add(EnterpriseRuntimeSupport.class,
                        new EnterpriseRuntimeSupport(((FeatureImpl.AfterRegistrationAccessImpl) access).getImageClassLoader().classpath()));
    }
}
