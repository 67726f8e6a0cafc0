/*
 * Builds the high-tier phase suite for JavaScript code generation from the inherited suite plus
 * phases chosen by option values. The phase for builds without Truffle goes to the front. Read
 * elimination, iterative conditional elimination and the long-emulation check are appended in that
 * order, so they run after the inherited phases.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.phase;

import com.oracle.graal.virtual.enterprise.EnterpriseReadEliminationPhase;
import com.oracle.svm.enterprise.hosted.webimage.phases.LongEmulationCheckPhase;
import com.oracle.svm.enterprise.hosted.webimage.phases.NonTruffleHighTierPhase;
import com.oracle.svm.hosted.webimage.codegen.phase.WebImageJSHighTier;
import com.oracle.svm.hosted.webimage.options.WebImageOptions;
import com.oracle.svm.webimage.truffle.WebImageTruffleFeature;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.IterativeConditionalEliminationPhase;

public class EnterpriseHighTierPhases extends WebImageJSHighTier {

    public EnterpriseHighTierPhases(OptionValues options) {
        super(options);

        // One canonicalizer instance is shared by both elimination phases below.
        CanonicalizerPhase canonicalizerPhase = CanonicalizerPhase.create();

        if (!WebImageTruffleFeature.isEnabled()) {
            /* Only added when Truffle is not enabled. */
            prependPhase(new NonTruffleHighTierPhase());
        }

        if (GraalOptions.OptReadElimination.getValue(options)) {
            appendPhase(new EnterpriseReadEliminationPhase(canonicalizerPhase, true, true));
        }

        if (GraalOptions.ConditionalElimination.getValue(options)) {
            appendPhase(new IterativeConditionalEliminationPhase(canonicalizerPhase, false));
        }

        // Appended last, so when enabled it checks the graph after both elimination phases have
        // run.
        if (WebImageOptions.DebugOptions.VerificationPhases.getValue(options)) {
            appendPhase(new LongEmulationCheckPhase());
        }
    }
}
