/*
 * Linux-only feature that chooses the ThreadCpuTimeSupport singleton right after registration.
 * Without GraalOS it runs the regular Linux registration. With GraalOS it registers the variant
 * that always counts system time.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.posix.linux.LinuxThreadCpuTimeSupportFeature;
import com.oracle.svm.core.thread.ThreadCpuTimeSupport;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@Platforms(Platform.LINUX.class)
@AutomaticallyRegisteredFeature
public class f extends LinuxThreadCpuTimeSupportFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Returning after the superclass call keeps the GraalOS instance from being added as a
        // second ThreadCpuTimeSupport.
        if (!(new GraalOSEnabledSupplier().getAsBoolean())) {
            super.afterRegistration(access);
            return;
        }

        GraalOSThreadCpuTimeSupport muslThreadCpuTimeSupport = new GraalOSThreadCpuTimeSupport();

        ImageSingletons.add(ThreadCpuTimeSupport.class, muslThreadCpuTimeSupport);
    }
}
