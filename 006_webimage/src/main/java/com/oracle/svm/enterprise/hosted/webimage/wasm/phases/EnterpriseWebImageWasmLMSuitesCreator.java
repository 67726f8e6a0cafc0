/*
 * Supplies the enterprise high tier for WasmLM compilations and inherits every other tier from the
 * parent suites creator.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasm.phases;

import com.oracle.svm.hosted.webimage.wasm.phases.WebImageWasmLMSuitesCreator;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class EnterpriseWebImageWasmLMSuitesCreator extends WebImageWasmLMSuitesCreator {

    @Override
    protected PhaseSuite<HighTierContext> createHighTier(OptionValues options) {
        // Each call builds a new high tier from the given options.
        return new EnterpriseWebImageWasmLMHighTier(options);
    }
}
