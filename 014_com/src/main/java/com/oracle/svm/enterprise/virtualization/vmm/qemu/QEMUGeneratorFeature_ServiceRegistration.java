/*
 * Names the QEMU feature class as a string for automatic feature registration, limited to the
 * hosted image build by the Platforms annotation.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Feature generated for {@link com.oracle.svm.enterprise.virtualization.vmm.qemu.QEMUGeneratorFeature}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class QEMUGeneratorFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // The string must match the feature class's fully qualified name.
        return "com.oracle.svm.enterprise.virtualization.vmm.qemu.QEMUGeneratorFeature";
    }
}
