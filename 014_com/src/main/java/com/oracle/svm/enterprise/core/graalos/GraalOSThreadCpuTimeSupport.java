/*
 * Linux runtime singleton, installed only for GraalOS and only in the initial layer, that replaces
 * the Linux thread CPU time support. Both the current-thread query and the given-thread query pass
 * true to the Linux implementation, so the caller's flag never reaches it.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.posix.linux.LinuxThreadCpuTimeSupport;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.LINUX.class)
@AutomaticallyRegisteredImageSingleton(onlyWith = GraalOSEnabled.class)
@SingletonTraits(access = BuiltinTraits.RuntimeAccessOnly.class, layeredCallbacks = BuiltinTraits.SingleLayer.class, layeredInstallationKind = SingletonLayeredInstallationKind.InitialLayerOnly.class)
public class GraalOSThreadCpuTimeSupport extends LinuxThreadCpuTimeSupport {

    /**
     * The includeSystemTime argument is ignored, so a caller asking for user time alone still gets
     * user plus system time. The override keeps the uninterruptible, inlinable annotation because
     * uninterruptible code calls it.
     */
    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long getCurrentThreadCpuTime(boolean includeSystemTime) {
        // System time is always included.
        return super.getCurrentThreadCpuTime(true);
    }

    /**
     * Applies the same forcing to an arbitrary isolate thread, so per-thread and current-thread
     * results stay consistent.
     */
    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long getThreadCpuTime(IsolateThread isolateThread, boolean includeSystemTime) {
        // System time is always included.
        return super.getThreadCpuTime(isolateThread, true);
    }
}
