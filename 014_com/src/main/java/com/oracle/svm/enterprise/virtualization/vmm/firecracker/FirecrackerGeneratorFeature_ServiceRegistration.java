/*
 * Names the Firecracker feature class as a string for automatic feature registration. The
 * Platforms annotation limits this class to the hosted image build.
 */
package com.oracle.svm.enterprise.virtualization.vmm.firecracker;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Feature generated for {@link com.oracle.svm.enterprise.virtualization.vmm.firecracker.FirecrackerGeneratorFeature}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class FirecrackerGeneratorFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // The string must match the feature class's fully qualified name.
        return "com.oracle.svm.enterprise.virtualization.vmm.firecracker.FirecrackerGeneratorFeature";
    }
}
