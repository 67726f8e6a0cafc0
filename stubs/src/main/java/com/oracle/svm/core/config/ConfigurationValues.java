// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.config;

import com.oracle.svm.core.SubstrateTargetDescription;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.vm.ci.code.TargetDescription;

/** The configuration of the image being built. */
public class ConfigurationValues {
    public static SubstrateTargetDescription getTarget() {
        return (SubstrateTargetDescription) ImageSingletons.lookup(TargetDescription.class);
    }

    public static ObjectLayout getObjectLayout() {
        return ImageSingletons.lookup(ObjectLayout.class);
    }
}
