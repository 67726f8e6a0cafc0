package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

/**
 * Provides Web Image suites to the enterprise backend.
 *
 * Suites are created by the wrapped suites creator; the guard hoisting policies are not used.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class EnterpriseWebImageSuitesCreator extends EnterpriseSubstrateSuitesCreator {
    final SuitesCreator suitesCreator;

    public EnterpriseWebImageSuitesCreator(SuitesCreator suitesCreator) {
        this.suitesCreator = suitesCreator;
    }

    /**
     * Returns a suite creator for the current Web Image backend.
     */
    public SuitesCreator getSuitesCreator() {
        return suitesCreator;
    }

    @Override
    public Suites createSuites(OptionValues options, GuardHoistingLoopDuplicationPhase.Policies policies, boolean hosted) {
        // The policies and hosted flag are dropped, and null is passed as the second argument to
        // the wrapped creator.
        return getSuitesCreator().createSuites(options, null);
    }
}
