/*
 * Replaces the high tier of the JavaScript suites creator with the option-driven suite of
 * EnterpriseHighTierPhases; the other tiers come from the superclass.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.phase;

import com.oracle.svm.hosted.webimage.codegen.phase.WebImageJSSuitesCreator;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class EnterpriseSuitesCreator extends WebImageJSSuitesCreator {

    @Override
    protected PhaseSuite<HighTierContext> createHighTier(OptionValues options) {
        return new EnterpriseHighTierPhases(options);
    }
}
