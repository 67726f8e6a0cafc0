/*
 * Hosted-only service registration for the automatic feature mechanism; it returns the fully
 * qualified name of the ArrayCopyOfFeature class as a string constant.
 */
package com.oracle.svm.enterprise.core.graal.jdk;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ArrayCopyOfFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.graal.jdk.ArrayCopyOfFeature";
    }
}
