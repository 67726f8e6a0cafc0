// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.duplication.phases.simulation;

import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.BasePhase;

/** Duplicates code into its predecessors where simulation shows a benefit. The compiler runs it. */
public class DuplicationPhase extends BasePhase<jdk.graal.compiler.phases.tiers.LowTierContext> {
    /** The phase that deoptimization targets run in place of this one: none that duplicates. */
    public BasePhase<? super jdk.graal.compiler.phases.tiers.LowTierContext> bh() {
        return new BasePhase<>();
    }
}
