/*
 * Sets up control flow integrity support for AArch64 images. After the feature is registered, it
 * reads the hosted CFI option and accepts only NONE or HW. It then installs an
 * AArch64ControlFlowIntegrity instance as the SubstrateControlFlowIntegrity image singleton.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateControlFlowIntegrityFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.util.VMError;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.AARCH64.class)
@AutomaticallyRegisteredFeature
class AArch64ControlFlowIntegrityFeature extends SubstrateControlFlowIntegrityFeature {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        SubstrateControlFlowIntegrity.CFIOptions cfi = ControlFlowOptions.ControlFlowIntegrityOptions.CFI.getValue();
        // Only hardware-backed CFI (or none) is supported on this platform.
        VMError.guarantee(
                        cfi == SubstrateControlFlowIntegrity.CFIOptions.NONE || cfi == SubstrateControlFlowIntegrity.CFIOptions.HW,
                        "Invalid CFI Option for Platform %s", cfi);
        // This line is reached only when the check above passed, so a SW or SW_NONATIVE setting
        // stops the build before any singleton is installed.
        ImageSingletons.add(SubstrateControlFlowIntegrity.class, new AArch64ControlFlowIntegrity());
    }
}
