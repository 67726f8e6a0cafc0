/*
 * Plugs Firecracker into the shared virtualization build feature by supplying the main wrapper
 * class, its name and the run-script template. It enables itself only when the configured target
 * is a Firecracker one.
 */
package com.oracle.svm.enterprise.virtualization.vmm.firecracker;

import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class FirecrackerGeneratorFeature extends VirtualizationFeature {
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
        return "firecracker_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // A null or non-Firecracker target makes instanceof false, so this feature stays out of
        // the build and another target's feature can apply.
        return VirtualizationOptions.peekTarget() instanceof FirecrackerTarget;
    }
}
