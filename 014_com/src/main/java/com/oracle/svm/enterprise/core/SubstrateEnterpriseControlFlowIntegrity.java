package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.LayerVerifiedOption;

/**
 * Holds the hosted CFI option. Layer verification reports a changed value across image layers as
 * an error.
 */
public class SubstrateEnterpriseControlFlowIntegrity {
    public static class Options {
        /**
         * Compile-time option to control whether the image will be built with control flow integrity
         * enforcement. This can be either software-based CFI or hardware-assisted CFI, depending on
         * the platform.
         */
        @LayerVerifiedOption(kind = LayerVerifiedOption.Kind.Changed, severity = LayerVerifiedOption.Severity.Error) //
        public static final HostedOptionKey<SubstrateControlFlowIntegrity.CFIOptions> CFI = new HostedOptionKey<>(SubstrateControlFlowIntegrity.CFIOptions.NONE);
    }
}
