/*
 * Linux thread CPU time support, registered as an image singleton only when GraalOS is enabled.
 * Both queries delegate to the Linux implementation but always pass true for includeSystemTime.
 * Callers that ask for user time alone therefore still get user plus system time.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.core.posix.linux.LinuxThreadCpuTimeSupport;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.LINUX.class)
@AutomaticallyRegisteredImageSingleton(onlyWith = GraalOSEnabledSupplier.class)
public class GraalOSThreadCpuTimeSupport extends LinuxThreadCpuTimeSupport {

    /* System time is always included, regardless of the requested flag. */
    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long getCurrentThreadCpuTime(boolean includeSystemTime) {
        return super.getCurrentThreadCpuTime(true);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long getThreadCpuTime(IsolateThread isolateThread, boolean includeSystemTime) {
        // Forces system time in the same way as the current-thread query, here for any isolate
        // thread.
        return super.getThreadCpuTime(isolateThread, true);
    }
}
