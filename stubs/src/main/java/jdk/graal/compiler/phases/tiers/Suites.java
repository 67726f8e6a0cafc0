// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.tiers;

import jdk.graal.compiler.phases.PhaseSuite;

public class Suites {

    public Object getMidTier() {
        return null;
    }

    public PhaseSuite<HighTierContext> getHighTier() {
        return null;
    }

    public PhaseSuite<LowTierContext> getLowTier() {
        return null;
    }
}
