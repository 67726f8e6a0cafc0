/*
 * Supplies the QEMU-specific settings to the shared virtualization feature base, matching the
 * Firecracker feature except for its template name and the target type that enables it.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeatureBase;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class QemuFeature extends VirtualizationFeatureBase {

    @Override
    public String getMainClassName() {
        return "com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper";
    }

    @Override
    public Class<?> getMainClass() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getTemplateName() {
        // Run-script template used for QEMU targets.
        return "qemu_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // Only a QemuTarget enables this feature; a null or other target leaves it out.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
