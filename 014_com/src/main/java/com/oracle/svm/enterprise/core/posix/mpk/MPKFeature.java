package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registers the MPK-specific providers into the corresponding {@link ImageSingletons} registry
 * when protection keys are enabled and no other {@link VirtualMemoryProvider} is registered.
 */
@AutomaticallyRegisteredFeature
@Platforms(Platform.LINUX_AMD64.class)
public class MPKFeature implements InternalFeature {
    /**
     * Returning false on later builds keeps the providers from being registered a second time;
     * ImageSingletons.add rejects a key that is already present.
     */
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        /* Only active for the first image build. */
        return ImageLayerBuildingSupport.firstImageBuild();
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // An existing VirtualMemoryProvider wins: with one already registered, none of the three
        // providers below is added, even with ProtectionKeys on.
        if (SubstrateEnterpriseOptions.ProtectionKeys.getValue() && !ImageSingletons.contains(VirtualMemoryProvider.class)) {
            /* The same provider serves as virtual memory and memory protection provider. */
            LinuxProtectionKeyVirtualMemoryProvider pkeyProvider = new LinuxProtectionKeyVirtualMemoryProvider();
            // Both keys map to one instance, so the memory protection and virtual memory views
            // share one state.
            ImageSingletons.add(VirtualMemoryProvider.class, pkeyProvider);
            ImageSingletons.add(MemoryProtectionProvider.class, pkeyProvider);

            /* Committed memory is handled on top of the protection key provider. */
            ImageSingletons.add(CommittedMemoryProvider.class, new AMD64MPKCommittedMemoryProvider(pkeyProvider));
        }
    }
}
