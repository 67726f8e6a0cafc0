/*
 * Fills in the VirtualizationFeatureBase hooks for Firecracker. It gives the main wrapper class
 * both by name and by class, plus a run template name, and it is enabled only when the selected
 * target is a FirecrackerTarget.
 */
package com.oracle.svm.enterprise.virtualization.vmm.firecracker;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationFeatureBase;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class FirecrackerRunFeature extends VirtualizationFeatureBase {

    @Override
    public String getMainWrapperClassName() {
        // Must stay equal to the fully qualified name of the class returned by
        // getMainWrapperClass, so change both together.
        return "com.oracle.svm.enterprise.virtualization.core.VirtualizationMainWrapper";
    }

    @Override
    public Class<?> getMainWrapperClass() {
        return VirtualizationMainWrapper.class;
    }

    @Override
    public String getTemplateName() {
        return "firecracker_run.template";
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access)  {
        return VirtualizationOptions.peekTarget() instanceof FirecrackerTarget;
    }
}
