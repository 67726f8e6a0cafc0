/*
 * Wraps a SuitesCreator given at construction and hands out phase suites built by it; the suite
 * factory delegates to that creator, and the lowering-phase accessor refuses to run.
 */
package com.oracle.svm.enterprise.hosted.aotjs;

import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

public class SuitesProvider extends com.oracle.svm.enterprise.core.graal.code.b {
    final SuitesCreator suitesCreator;

    public SuitesProvider(SuitesCreator suitesCreator) {
        this.suitesCreator = suitesCreator;
    }

    public SuitesCreator aG() {
        return suitesCreator;
    }

    public BasePhase<LowTierContext> aH() {
        // Any call ends in a should-not-reach-here error, so no phase is ever returned.
        throw GraalError.shouldNotReachHere("getVectorLoweringPhase");
    }

    public Suites a(OptionValues options, GuardHoistingLoopDuplicationPhase.d policies,
                    boolean hosted) {
        // The policies and hosted arguments are ignored, and null is passed as the creator's
        // second argument.
        return aG().createSuites(options, null);
    }
}
