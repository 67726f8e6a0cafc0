/*
 * Gives the fully qualified name of RawMemCopyForeignCallsFeature so that automatic feature
 * registration can find it at build time.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class RawMemCopyForeignCallsFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.copying.RawMemCopyForeignCallsFeature";
    }

}
