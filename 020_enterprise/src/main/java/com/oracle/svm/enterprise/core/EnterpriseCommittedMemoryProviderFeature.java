/*
 * During setup, installs the enterprise address-range committed-memory provider when all of these
 * hold: isolates are spawned, protection keys are off, and no provider has been registered
 * earlier.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.os.CommittedMemoryProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class EnterpriseCommittedMemoryProviderFeature implements InternalFeature {

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // The contains check leaves any previously registered provider in place.
        if (!ImageSingletons.contains(CommittedMemoryProvider.class) && SubstrateOptions.SpawnIsolates.getValue() && !EnterpriseCoreOptions.ProtectionKeys.getValue()) {
            ImageSingletons.add(CommittedMemoryProvider.class, new EnterpriseAddressRangeCommittedMemoryProvider());
        }
    }
}
