/*
 * Installs PosixPerfDataMemory as the PerfDataMemory singleton on Linux and Darwin. This happens
 * only when VM inspection is enabled, because isInConfiguration returning false keeps this feature
 * and its afterRegistration out of the build.
 */
package com.oracle.svm.enterprise.core.posix.jvmstat;

import com.oracle.svm.core.VMInspection;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.jvmstat.PerfDataMemory;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
public class PerfDataMemoryFeature implements Feature {

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return VMInspection.isEnabled();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(PerfDataMemory.class, new PosixPerfDataMemory());
    }
}
