/*
 * During image setup, installs EnterpriseAddressRangeCommittedMemoryProvider as the
 * CommittedMemoryProvider singleton. It does so only when no provider is registered yet, isolates
 * are spawned, and protection keys are disabled.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.os.CommittedMemoryProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class l implements InternalFeature {
    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // A provider registered earlier takes precedence, and this feature adds nothing.
        if (!ImageSingletons.contains(CommittedMemoryProvider.class)) {
            // If isolates are not spawned or protection keys are on, this feature installs no
            // provider.
            if (SubstrateOptions.SpawnIsolates.getValue() && !EnterpriseOptions.ProtectionKeys.getValue()) {
                ImageSingletons.add(CommittedMemoryProvider.class, new EnterpriseAddressRangeCommittedMemoryProvider());
            }
        }
    }
}
