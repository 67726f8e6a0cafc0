/*
 * Build-time feature that switches on only when the chosen virtualization target is a
 * FirecrackerTarget, then gives the shared virtualization base the wrapper main class and the
 * Firecracker run-script template name.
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
    public String getMainClassName() {
        return VirtualizationMainWrapper.class.getName();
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
        // Checked with instanceof, so only a FirecrackerTarget or a subtype of it puts this
        // feature into the build; any other target leaves it out.
        return VirtualizationOptions.peekTarget() instanceof FirecrackerTarget;
    }
}
