/*
 * Hosted-only service registration whose getClassName returns the fully qualified name of
 * ObjectInliningFeature2 as the class to register as an automatic feature.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ObjectInliningFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningFeature2";
    }
}
