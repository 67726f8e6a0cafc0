/*
 * Holds the hosted CFI option, which defaults to NONE, so no control flow integrity is enforced
 * unless the option is set.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.option.HostedOptionKey;

public class ControlFlowOptions {
    public static class ControlFlowIntegrityOptions {
        public static final HostedOptionKey<SubstrateControlFlowIntegrity.CFIOptions> CFI = new HostedOptionKey<>(SubstrateControlFlowIntegrity.CFIOptions.NONE);
    }
}
