/*
 * Adapts a given SuitesCreator to the GraalSuitesCreatorKey type, so that the creator can be
 * registered as that singleton.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.code.GraalSuitesCreatorKey;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

public class SuitesCreatingCodeBackend extends GraalSuitesCreatorKey {
    final SuitesCreator suitesCreator;

    public SuitesCreatingCodeBackend(SuitesCreator suitesCreator) {
        this.suitesCreator = suitesCreator;
    }

    @Override
    public SuitesCreator getSuitesCreator() {
        return this.suitesCreator;
    }

    @Override
    public Suites performSuites(OptionValues options, GuardHoistingLoopDuplicationPhase.LoopDuplicationPolicies policies, boolean hosted) {
        // The loop duplication policies and the hosted flag are ignored. Suites are always built
        // from the options alone, with null as the second argument to createSuites.
        return getSuitesCreator().createSuites(options, null);
    }
}
