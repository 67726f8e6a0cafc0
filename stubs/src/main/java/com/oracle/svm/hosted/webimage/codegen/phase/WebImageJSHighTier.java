// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen.phase;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/** The back end's high tier; its own phases are the back end's, to which subclasses add theirs. */
public class WebImageJSHighTier extends PhaseSuite<HighTierContext> {
    /**
     * Adds no phases here, unlike the back end's own tier.
     */
    public WebImageJSHighTier(OptionValues options) {
    }
}
