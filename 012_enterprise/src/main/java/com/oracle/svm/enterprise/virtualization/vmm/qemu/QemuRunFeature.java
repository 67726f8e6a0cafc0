/*
 * Registers a native-image feature that is included only when the configured virtualization target
 * is a QEMU target, and gives the inherited feature logic the wrapper main class and the qemu_run
 * template name.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class QemuRunFeature extends com.oracle.svm.enterprise.virtualization.core.VirtualizationFeatureBase {
    @Override
    public String getMainClassName() {
        // Names the same class that getMainClass returns.
        return "com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper";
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
        // A null target fails instanceof, so the feature is then excluded.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
