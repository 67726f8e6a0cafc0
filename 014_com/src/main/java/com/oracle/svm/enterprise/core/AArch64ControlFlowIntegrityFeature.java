/*
 * At image build time on AArch64, reads the enterprise CFI option, rejects any value other than
 * NONE or HW, and registers an AArch64ControlFlowIntegrity as the SubstrateControlFlowIntegrity
 * image singleton.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateControlFlowIntegrityFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.util.VMError;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@Platforms(Platform.AARCH64.class)
@AutomaticallyRegisteredFeature
class AArch64ControlFlowIntegrityFeature extends SubstrateControlFlowIntegrityFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        SubstrateControlFlowIntegrity.CFIOptions cfi = SubstrateEnterpriseControlFlowIntegrity.Options.CFI.getValue();
        // The check runs before the singleton is added, so an unsupported mode stops the build
        // with an error naming that mode, and nothing is registered.
        VMError.guarantee(cfi == SubstrateControlFlowIntegrity.CFIOptions.NONE || cfi == SubstrateControlFlowIntegrity.CFIOptions.HW, "Invalid CFI Option for Platform %s", cfi);
        ImageSingletons.add(SubstrateControlFlowIntegrity.class, new AArch64ControlFlowIntegrity());
    }
}
