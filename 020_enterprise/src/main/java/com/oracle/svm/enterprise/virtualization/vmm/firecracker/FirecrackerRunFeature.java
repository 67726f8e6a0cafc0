/*
 * Build-time feature that takes part only when the chosen virtualization target is a
 * FirecrackerTarget. It fills in the VirtualizationFeature hooks with VirtualizationMainWrapper as
 * main class and the Firecracker run template.
 */
package com.oracle.svm.enterprise.virtualization.vmm.firecracker;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class FirecrackerRunFeature extends VirtualizationFeature {
    @Override
    public String getMainClassName() {
        // Same fully qualified name as the class returned by getMainClass, so the two must be
        // changed together.
        return "com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper";
    }

    @Override
    public Class<?> getMainClass() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getTemplateName() {
        return "firecracker_run.template";
    }

    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // Other target types, and a null target (instanceof yields false), leave this feature out
        // of the build.
        return VirtualizationOptions.peekTarget() instanceof FirecrackerTarget;
    }
}
