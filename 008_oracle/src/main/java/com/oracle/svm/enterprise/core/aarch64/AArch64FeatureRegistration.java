/*
 * Hosted-only registration that gives the image builder, as a plain class-name string, the
 * automatically registered AArch64 feature class to load.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class AArch64FeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.aarch64.EnterpriseSubstrateAArch64Feature";
    }
}
