/*
 * Plugs QEMU into the shared virtualization build feature by supplying the main wrapper class, its
 * name and the run-script template. It enables itself only when the configured target is a QEMU
 * one.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class QEMUGeneratorFeature extends VirtualizationFeature {
    @Override
    public String getMainWrapperName() {
        return VirtualizationMainWrapper.class.getName();
    }

    @Override
    public Class<?> getMainWrapper() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getScriptTemplateName() {
        return "qemu_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // A null or non-QEMU target makes instanceof false, so this feature is left out and the
        // Firecracker feature can apply instead.
        return VirtualizationOptions.peekTarget() instanceof QEMUTarget;
    }
}
