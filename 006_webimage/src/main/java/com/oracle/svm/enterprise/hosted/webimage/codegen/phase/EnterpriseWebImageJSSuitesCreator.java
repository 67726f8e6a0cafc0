/*
 * Replaces the high tier of the JavaScript suites with the extended one, so compilation gets the
 * added intrinsification, elimination and verification phases; the other tiers come from the base
 * creator.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.phase;

import com.oracle.svm.hosted.webimage.codegen.phase.WebImageJSSuitesCreator;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class EnterpriseWebImageJSSuitesCreator extends WebImageJSSuitesCreator {
    @Override
    protected PhaseSuite<HighTierContext> createHighTier(OptionValues options) {
        return new EnterpriseWebImageJSHighTier(options);
    }
}
