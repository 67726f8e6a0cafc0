/*
 * Same scheme as the Firecracker feature but keyed to QemuTarget: when that target is chosen, the
 * base class is given the wrapper main class and the QEMU run-script template.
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
    public String getMainClassName() {
        return VirtualizationMainWrapper.class.getName();
    }

    @Override
    public Class<?> getMainClass() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getTemplateName() {
        return "qemu_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // Only a target whose type is QemuTarget or a subtype of it turns this feature on.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
