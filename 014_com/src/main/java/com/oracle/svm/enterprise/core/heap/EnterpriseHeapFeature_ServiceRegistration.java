/*
 * Hosted-only service registration whose single method returns, as a string, the fully qualified
 * name of AllocationSnippetsFeature, so feature discovery can load and create that class by name
 * during the image build.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * This class is an implementation detail of {@link EnterpriseHeapFeature}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseHeapFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.heap.AllocationSnippetsFeature";
    }
}
