// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.wasmgc.phases;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

/** The suites of the back end's compilations: its high tier and empty mid and low tiers. */
public class WebImageWasmGCSuitesCreator implements SuitesCreator {

    @Override
    public Suites createSuites(OptionValues options, Object arch) {
        return new Suites(createHighTier(options), new PhaseSuite<>(), new PhaseSuite<>());
    }

    protected PhaseSuite<HighTierContext> createHighTier(OptionValues options) {
        return new PhaseSuite<>();
    }
}
