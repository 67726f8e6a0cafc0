/*
 * Extends the inherited Wasm high tier with optional phases, each appended after the inherited
 * ones. Read elimination runs before conditional elimination.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasm.phases;

import com.oracle.graal.virtual.enterprise.EnterpriseReadEliminationPhase;
import com.oracle.svm.hosted.webimage.wasm.phases.WebImageWasmLMHighTier;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.IterativeConditionalEliminationPhase;

public class WebImageWasmHighTierPhases extends WebImageWasmLMHighTier {
    public WebImageWasmHighTierPhases(OptionValues options) {
        super(options);
        /*
         * Append the enterprise read elimination and conditional elimination phases if enabled.
         */
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();
        // Each phase is added only when its option is set. With both options off, the tier is
        // exactly the inherited one.
        if (GraalOptions.OptReadElimination.getValue(options)) {
            appendPhase(new EnterpriseReadEliminationPhase(canonicalizer, true, true));
        }
        if (GraalOptions.ConditionalElimination.getValue(options)) {
            appendPhase(new IterativeConditionalEliminationPhase(canonicalizer, false));
        }
    }
}
