/*
 * Holds the hosted CFI option key, whose default NONE leaves control flow integrity enforcement
 * off unless it is set.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.option.HostedOptionKey;

public class CfiOptions {
    public static class CfiOptionKeys {
        public static final HostedOptionKey<SubstrateControlFlowIntegrity.CFIOptions> CFI = new HostedOptionKey<>(SubstrateControlFlowIntegrity.CFIOptions.NONE);
    }
}
