/*
 * Build-time setup that runs only when the ProtectionKeys option is on and no
 * VirtualMemoryProvider singleton exists yet. It installs a single ProtectionKeyMemoryProvider and
 * wraps it in a ProtectedHeapMemoryProvider that serves as the committed memory provider.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.enterprise.core.EnterpriseOptions;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.LINUX_AMD64.class)
public class ProtectionKeyFeature implements InternalFeature {
    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        if (!EnterpriseOptions.ProtectionKeys.getValue()) {
            return;
        }
        // Virtual memory provider has already been registered elsewhere
        if (ImageSingletons.contains(VirtualMemoryProvider.class)) {
            return;
        }

        // One instance is registered both as the virtual memory provider and as the protection
        // provider, and the same instance becomes the heap provider's static provider.
        ProtectionKeyMemoryProvider provider = new ProtectionKeyMemoryProvider();
        ImageSingletons.add(VirtualMemoryProvider.class, provider);
        ImageSingletons.add(MemoryProtectionProvider.class, provider);
        ImageSingletons.add(CommittedMemoryProvider.class, new ProtectedHeapMemoryProvider(provider));
    }
}
