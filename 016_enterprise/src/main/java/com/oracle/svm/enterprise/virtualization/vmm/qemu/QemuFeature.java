/*
 * Enables the virtualization build for QEMU: registered automatically, it is active only when the
 * configured target is a QemuTarget and then supplies the same main wrapper as the other VMMs plus
 * a QEMU run-script template.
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
        // Must match the qualified name of the class that getWrapperClass returns.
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
        // A null or non-QEMU target fails instanceof, so the feature stays off.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
