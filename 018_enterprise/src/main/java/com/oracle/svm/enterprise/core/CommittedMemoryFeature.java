/*
 * Installs an address-range committed memory provider during image setup, but only when compressed
 * references are on and protection keys are off.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.os.CommittedMemoryProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
class CommittedMemoryFeature implements Feature {
    @Override
    public void duringSetup(DuringSetupAccess access) {
        // The contains check keeps any provider already registered by other code, and keeps add
        // from meeting an existing key.
        if (!ImageSingletons.contains(CommittedMemoryProvider.class) && DebugOptions.useCompressedReferences() &&
                        !DebugOptions.ProtectionKeys.getValue()) {
            ImageSingletons.add(CommittedMemoryProvider.class, new EnterpriseAddressRangeCommittedMemoryProvider());
        }
    }
}
