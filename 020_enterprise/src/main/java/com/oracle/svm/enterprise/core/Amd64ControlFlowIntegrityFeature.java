/*
 * Installs the AMD64 control-flow-integrity implementation as the SubstrateControlFlowIntegrity
 * image singleton on AMD64 builds. It first reads the configured CFI option and rejects the HW
 * mode.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateControlFlowIntegrityFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.util.VMError;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
class Amd64ControlFlowIntegrityFeature extends SubstrateControlFlowIntegrityFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        SubstrateControlFlowIntegrity.CFIOptions cfiOption = ControlFlowOptions.ControlFlowIntegrityOptions.CFI.getValue();
        // HW stops the build here, and the message names the chosen option. Every other value
        // passes.
        VMError.guarantee(cfiOption != SubstrateControlFlowIntegrity.CFIOptions.HW, "Invalid CFI Option for Platform %s", cfiOption);
        // This runs only after the check passes, so a rejected option never leaves a singleton
        // registered.
        ImageSingletons.add(SubstrateControlFlowIntegrity.class, new AMD64ControlFlowIntegrity());
    }
}
