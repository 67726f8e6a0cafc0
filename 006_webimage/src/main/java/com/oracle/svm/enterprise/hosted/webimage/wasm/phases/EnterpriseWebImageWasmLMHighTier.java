/*
 * Extends the WasmLM high tier by appending enterprise read elimination and iterative conditional
 * elimination, each turned on by its own Graal option.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasm.phases;

import com.oracle.graal.virtual.enterprise.EnterpriseReadEliminationPhase;
import com.oracle.svm.hosted.webimage.wasm.phases.WebImageWasmLMHighTier;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.IterativeConditionalEliminationPhase;

public class EnterpriseWebImageWasmLMHighTier extends WebImageWasmLMHighTier {
    public EnterpriseWebImageWasmLMHighTier(OptionValues options) {
        // Calling super first lets the parent add its phases, so the appended phases run after all
        // of them.
        super(options);

        // Both appended phases share this one canonicalizer instance.
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();
        if (GraalOptions.OptReadElimination.getValue(options)) {
            appendPhase((BasePhase) new EnterpriseReadEliminationPhase(canonicalizer, true, true));
        }
        if (GraalOptions.ConditionalElimination.getValue(options)) {
            appendPhase((BasePhase) new IterativeConditionalEliminationPhase(canonicalizer, false));
        }
    }
}
