/*
 * Supplies, only in hosted image builds, the fully qualified name of the MPK feature class through
 * the automatic feature service registration interface.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class MPKFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.posix.mpk.MPKFeature";
    }
}
