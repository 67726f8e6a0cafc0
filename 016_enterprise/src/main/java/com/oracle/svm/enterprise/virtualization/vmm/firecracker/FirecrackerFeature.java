/*
 * Enables the virtualization build for Firecracker: registered automatically, it is active only
 * for a FirecrackerTarget and then hands the base feature the shared main wrapper, by name and
 * class, plus the run-script template.
 */
package com.oracle.svm.enterprise.virtualization.vmm.firecracker;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class FirecrackerFeature extends VirtualizationFeature {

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
        return "firecracker_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // A null or non-Firecracker target fails instanceof, so the feature stays off.
        return VirtualizationOptions.peekTarget() instanceof FirecrackerTarget;
    }
}
