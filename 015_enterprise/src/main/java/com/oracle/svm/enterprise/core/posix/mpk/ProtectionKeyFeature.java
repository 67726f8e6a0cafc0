/*
 * Registers the protection-key memory providers as image singletons during setup, when the
 * ProtectionKeys option is on and no virtual memory provider has been installed yet. One
 * ProtectionKeyMemoryProvider serves as both VirtualMemoryProvider and MemoryProtectionProvider.
 * The same instance is handed to the PkeyAddressRangeProvider used as CommittedMemoryProvider, so
 * key storage, commit and protect all go through one object.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.enterprise.core.RuntimeOptions;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.LINUX_AMD64.class)
public class ProtectionKeyFeature implements InternalFeature {
    @SuppressWarnings("unchecked")
    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        if (RuntimeOptions.ProtectionKeys.getValue() && !ImageSingletons.contains(VirtualMemoryProvider.class)) {
            ProtectionKeyMemoryProvider provider = new ProtectionKeyMemoryProvider();
            ImageSingletons.add(VirtualMemoryProvider.class, provider);
            ImageSingletons.add(MemoryProtectionProvider.class, provider);
            ImageSingletons.add(CommittedMemoryProvider.class, new PkeyAddressRangeProvider(provider));
        }
    }
}
