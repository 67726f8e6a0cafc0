package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * A hosted-only service registration for the automatically-registered feature
 * {@linkplain EnterpriseJNIFeature}. To learn more about service loading, see
 * {@link AutomaticallyRegisteredFeatureServiceRegistration}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseJNIFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    /**
     * Must return the exact fully qualified name of the feature class. A mismatch would leave the
     * feature unregistered.
     */
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.jni.EnterpriseJNIFeature";
    }
}
