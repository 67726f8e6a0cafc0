// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.linux;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.thread.ThreadCpuTimeSupport;

/** Registers the Linux way of reading threads' CPU time. */
public class LinuxThreadCpuTimeSupportFeature implements InternalFeature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(ThreadCpuTimeSupport.class, new LinuxThreadCpuTimeSupport());
    }
}
