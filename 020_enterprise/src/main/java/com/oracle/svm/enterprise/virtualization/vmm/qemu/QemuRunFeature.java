/*
 * Feature that is active only for QEMU virtualization targets. It overrides the
 * VirtualizationFeature hooks to name VirtualizationMainWrapper as main class and the QEMU run
 * template.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class QemuRunFeature extends VirtualizationFeature {
    @Override
    public String getMainClassName() {
        // Matches VirtualizationMainWrapper's fully qualified name from getMainClass, so keep both
        // in step.
        return "com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper";
    }

    @Override
    public Class<?> getMainClass() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getTemplateName() {
        // The only value that differs from the Firecracker feature besides the target check.
        return "qemu_run.template";
    }

    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // Only a QemuTarget enables this feature; a null target fails the instanceof test.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
