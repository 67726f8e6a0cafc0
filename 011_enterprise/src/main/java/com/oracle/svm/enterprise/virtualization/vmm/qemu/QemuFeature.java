/*
 * Gives the shared VirtualizationFeature base its QEMU settings: the same
 * VirtualizationMainWrapper, given by name and by Class, and the qemu run template. It is active
 * only when the chosen target is a QemuTarget.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class QemuFeature extends VirtualizationFeature {
    @Override
    public String getWrapperClassName() {
        return "com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper";
    }

    @Override
    public Class<?> getWrapperClass() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getTemplateName() {
        return "qemu_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // Firecracker and QEMU each test for their own target class, so a single target enables at
        // most one of the two features.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
