/*
 * Fills in the VirtualizationFeatureBase hooks for QEMU, naming the main wrapper class and the
 * qemu_run.template run template, and is enabled only for a QemuTarget.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeatureBase;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class QemuRunFeature extends VirtualizationFeatureBase {

    @Override
    public String getMainWrapperClassName() {
        // Kept equal to the fully qualified name of VirtualizationMainWrapper, which
        // getMainWrapperClass returns.
        return "com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper";
    }

    @Override
    public Class<?> getMainWrapperClass() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getTemplateName() {
        return "qemu_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // A null target fails instanceof, so the feature stays off when no target is set.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
