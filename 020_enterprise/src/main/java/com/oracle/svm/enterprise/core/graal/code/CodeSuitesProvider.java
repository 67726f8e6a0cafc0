package com.oracle.svm.enterprise.core.graal.code;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.SuitesCreator;

/**
 * The suites of the image's target, as its backend feature registers them: the suites creator it
 * chose, from which the compilation suites and the LIR suites are made, and the low-tier phase that
 * lowers the target's vector nodes.
 */
public abstract class CodeSuitesProvider extends EnterpriseSubstrateSuitesCreator {

    /** The low-tier phase that lowers the vector nodes of the target. */
    public abstract BasePhase<LowTierContext> getVectorLoweringPhase();

    /** Where the LIR suites come from: the same suites creator. */
    public SuitesCreator getLIRSuitesProvider() {
        return getSuitesCreator();
    }
}
