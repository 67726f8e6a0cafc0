/*
 * On AMD64, checks at build time that the enterprise CFI option is not HW, then registers an
 * AMD64ControlFlowIntegrity as the SubstrateControlFlowIntegrity image singleton. Unlike the
 * AArch64 feature, this one rejects only HW, so NONE and every other option value pass.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateControlFlowIntegrityFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@Platforms(Platform.AMD64.class)
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
@AutomaticallyRegisteredFeature
class AMD64ControlFlowIntegrityFeature extends SubstrateControlFlowIntegrityFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        SubstrateControlFlowIntegrity.CFIOptions cfi = SubstrateEnterpriseControlFlowIntegrity.Options.CFI.getValue();
        // An HW setting fails the build here, with the mode in the message, before any singleton
        // is added.
        VMError.guarantee(cfi != SubstrateControlFlowIntegrity.CFIOptions.HW, "Invalid CFI Option for Platform %s", cfi);
        ImageSingletons.add(SubstrateControlFlowIntegrity.class, new AMD64ControlFlowIntegrity());
    }
}
