// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.phases;

import jdk.graal.compiler.phases.common.CanonicalizerPhase;

public class LowTier extends jdk.graal.compiler.phases.PhaseSuite<jdk.graal.compiler.phases.tiers.LowTierContext> {

    public CanonicalizerPhase getCanonicalizerWithoutGVN() {
        // Null here, unlike Graal.
        return null;
    }
}
