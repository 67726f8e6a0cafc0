/*
 * Builds the high-tier phase suite for JavaScript code generation on top of the base tier:
 * long-emulation intrinsification goes first unless Truffle support is enabled, then read
 * elimination, iterative conditional elimination and a verification phase are appended, each only
 * when its option is set.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.phase;

import com.oracle.graal.virtual.enterprise.EnterpriseReadEliminationPhase;
import com.oracle.svm.enterprise.hosted.webimage.phases.Long64EmulationVerificationPhase;
import com.oracle.svm.enterprise.hosted.webimage.phases.LongEmulationIntrinsificationPhase;
import com.oracle.svm.hosted.webimage.codegen.phase.WebImageJSHighTier;
import com.oracle.svm.hosted.webimage.options.WebImageOptions;
import com.oracle.svm.webimage.truffle.WebImageTruffleFeature;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.IterativeConditionalEliminationPhase;

public class EnterpriseWebImageJSHighTier extends WebImageJSHighTier {
    public EnterpriseWebImageJSHighTier(OptionValues options) {
        super(options);

        // One canonicalizer instance is shared by the read-elimination and conditional-elimination
        // phases appended below.
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();

        if (!WebImageTruffleFeature.isEnabled()) {
            // Prepended, so it runs before every phase the base tier already holds.
            prependPhase(new LongEmulationIntrinsificationPhase());
        }

        if (GraalOptions.OptReadElimination.getValue(options)) {
            appendPhase(new EnterpriseReadEliminationPhase(canonicalizer, true, true));
        }

        if (GraalOptions.ConditionalElimination.getValue(options)) {
            appendPhase(new IterativeConditionalEliminationPhase(canonicalizer, false));
        }

        if (WebImageOptions.DebugOptions.VerificationPhases.getValue(options)) {
            appendPhase(new Long64EmulationVerificationPhase());
        }
    }
}
