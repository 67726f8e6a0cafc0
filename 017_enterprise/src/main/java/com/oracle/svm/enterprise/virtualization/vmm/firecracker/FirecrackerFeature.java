/*
 * Supplies the Firecracker-specific settings to the shared virtualization feature base: the
 * wrapper main class, a run-script template name, and a check that enables this feature only when
 * the chosen target is a Firecracker target.
 */
package com.oracle.svm.enterprise.virtualization.vmm.firecracker;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeatureBase;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class FirecrackerFeature extends VirtualizationFeatureBase {

    @Override
    public String getMainClassName() {
        // Must name the same class that getMainClass returns.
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

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // An instanceof test is false for null, so no target also leaves this feature out.
        return VirtualizationOptions.peekTarget() instanceof FirecrackerTarget;
    }
}
