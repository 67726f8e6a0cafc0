/*
 * Supplies the Firecracker-specific settings that the shared VirtualizationFeature base works
 * from. It names VirtualizationMainWrapper both as a string and as a Class, which must stay in
 * step, and picks the firecracker run template. It turns itself on only for a Firecracker target.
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
        // If peekTarget returns null or any other target type, instanceof yields false and the
        // feature stays out of the build.
        return VirtualizationOptions.peekTarget() instanceof FirecrackerTarget;
    }
}
