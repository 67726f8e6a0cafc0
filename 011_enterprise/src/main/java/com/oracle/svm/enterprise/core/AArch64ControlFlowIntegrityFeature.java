/*
 * Build-time feature for AArch64 targets. Right after registration it checks the chosen
 * control-flow-integrity option and installs a LoaderRuntimeHook as the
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

@Platforms(Platform.AARCH64.class)
@AutomaticallyRegisteredFeature
class AArch64ControlFlowIntegrityFeature extends SubstrateControlFlowIntegrityFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        SubstrateControlFlowIntegrity.CFIOptions option = CfiSupport.CfiOptions.CFI.getValue();
        // Only NONE and HW are accepted here, and any other value stops the build with that value
        // named in the message, before the singleton is added.
        VMError.guarantee(option == SubstrateControlFlowIntegrity.CFIOptions.NONE || option == SubstrateControlFlowIntegrity.CFIOptions.HW,
                        "Invalid CFI Option for Platform %s", option);
        ImageSingletons.add(SubstrateControlFlowIntegrity.class, new LoaderRuntimeHook());
    }
}
