/*
 * Supplies QEMU settings to a virtualization main-wrapper feature: the wrapper class, by name and
 * as a Class, and the run template name, enabled only for a QEMU target.
 */
package com.oracle.svm.enterprise.virtualization.vmm.qemu;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class QemuRunFeature extends VirtualizationMainFeature {
    @Override
    public String getMainWrapperClassName() {
        // This name must stay in step with the class returned by getMainWrapperClass.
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
        // instanceof is false for null, so no configured target excludes this feature.
        return VirtualizationOptions.peekTarget() instanceof QemuTarget;
    }
}
