/*
 * Lets automatic feature registration find EnterpriseRistrettoSuitesAdapterFeature by its fully
 * qualified class name. The string has to change if that class is renamed or moved.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseRistrettoSuitesAdapterFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.graal.code.EnterpriseRistrettoSuitesAdapterFeature";
    }
}
