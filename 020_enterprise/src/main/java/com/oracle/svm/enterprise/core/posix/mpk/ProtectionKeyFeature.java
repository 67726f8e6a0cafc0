/*
 * Installs the protection-key memory providers during image setup when the ProtectionKeys option
 * is on and no virtual memory provider has been registered yet. A single instance serves as both
 * the virtual memory provider and the memory protection provider, and the committed memory
 * provider wraps that same instance.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.LINUX_AMD64.class)
public class ProtectionKeyFeature implements InternalFeature {
    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // The contains check keeps an existing VirtualMemoryProvider singleton from being
        // replaced.
        if (EnterpriseCoreOptions.ProtectionKeys.getValue() && !ImageSingletons.contains(VirtualMemoryProvider.class)) {
            PosixProtectionKeyMemoryProvider memoryProvider = new PosixProtectionKeyMemoryProvider();
            ImageSingletons.add(VirtualMemoryProvider.class, memoryProvider);
            ImageSingletons.add(MemoryProtectionProvider.class, memoryProvider);
            ImageSingletons.add(CommittedMemoryProvider.class, new ProtectionKeyCommittedMemoryProvider(memoryProvider));
        }
    }
}
