/*
 * Supplies the AArch64 control-flow-integrity singleton. The mode comes from the enterprise CFI
 * option, and continuations are reported as supported only while CFI is not enabled.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
class AArch64ControlFlowIntegrity extends SubstrateControlFlowIntegrity {
    @Override
    public CFIOptions getCFIMode() {
        return SubstrateEnterpriseControlFlowIntegrity.Options.CFI.getValue();
    }

    /**
     * Returns the negation of the inherited enabled(), so turning CFI on turns continuation
     * support off.
     */
    public boolean continuationsSupported() {
        return !enabled();
    }
}
