package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;

/**
 * The control flow integrity of AMD64 images: the mode the CFI option sets, enforced in software
 * (the platform has no hardware support that the image uses).
 */
class AMD64ControlFlowIntegrity extends SubstrateControlFlowIntegrity {
    @Override
    public CFIOptions getCFIMode() {
        // The mode comes from the CFI option alone; nothing here checks the platform.
        return ControlFlowOptions.ControlFlowIntegrityOptions.CFI.getValue();
    }
}
