/*
 * Build-time feature for AMD64 targets. Right after registration it checks the chosen
 * control-flow-integrity option and installs an AMD64ControlFlowIntegrity as the
 * SubstrateControlFlowIntegrity image singleton.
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

@Platforms(Platform.AMD64.class)
@AutomaticallyRegisteredFeature
class e extends SubstrateControlFlowIntegrityFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        SubstrateControlFlowIntegrity.CFIOptions option = ControlFlowOptions.ControlFlowIntegrityOptions.CFI.getValue();
        // HW is the only value rejected on this platform, while the AArch64 feature requires NONE
        // or HW; a rejected value stops the build.
        VMError.guarantee(option != SubstrateControlFlowIntegrity.CFIOptions.HW, "Invalid CFI Option for Platform %s", option);
        ImageSingletons.add(SubstrateControlFlowIntegrity.class, new AMD64ControlFlowIntegrity());
    }
}
