/*
 * Replaces the high tier. createHighTier returns WebImageWasmHighTierPhases, so suites built by
 * the inherited creator use the extended tier, while the other tiers stay as inherited.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasm.phases;

import com.oracle.svm.hosted.webimage.wasm.phases.WebImageWasmLMSuitesCreator;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class WebImageWasmSuitesCreator extends WebImageWasmLMSuitesCreator {
    @Override
    protected PhaseSuite<HighTierContext> createHighTier(OptionValues options) {
        return new WebImageWasmHighTierPhases(options);
    }
}
