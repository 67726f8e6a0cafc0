/*
 * Hosted-only service registration whose method returns the fully qualified name of
 * EnterpriseReferenceAccessFeature, letting feature discovery find and instantiate that class by
 * name during the image build.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * This class is an implementation detail of {@link EnterpriseReferenceAccessFeature}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseReferenceAccessFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.heap.EnterpriseReferenceAccessFeature";
    }
}
