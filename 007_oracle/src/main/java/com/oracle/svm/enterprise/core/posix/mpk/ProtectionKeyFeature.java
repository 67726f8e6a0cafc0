/*
 * At image build setup, when the ProtectionKeys option is on and no virtual memory provider is
 * registered yet, installs one MpkVirtualMemoryProvider as both the virtual memory and the memory
 * protection provider, and wraps it in an MpkIsolateMemoryProvider as the committed memory
 * provider. Sharing that single instance means key tagging, PKRU handling and isolate reservation
 * all use the same key slot below the heap base.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.enterprise.core.DebugOptions;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Enables protection key support (on Linux) by registering the protection key aware memory
 * providers, unless a virtual memory provider is already registered.
 */
@AutomaticFeature
@Platforms(Platform.LINUX_AMD64.class)
public class ProtectionKeyFeature implements Feature {
    @Override
    public void duringSetup(DuringSetupAccess access) {
        if (DebugOptions.ProtectionKeys.getValue() && !ImageSingletons.contains(VirtualMemoryProvider.class)) {
            MpkVirtualMemoryProvider provider = new MpkVirtualMemoryProvider();
            ImageSingletons.add(VirtualMemoryProvider.class, provider);
            ImageSingletons.add(MemoryProtectionProvider.class, provider);
            ImageSingletons.add(CommittedMemoryProvider.class, new MpkIsolateMemoryProvider(provider));
        }
    }
}
