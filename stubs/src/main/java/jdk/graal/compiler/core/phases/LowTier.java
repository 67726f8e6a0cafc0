// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.phases;

import jdk.graal.compiler.phases.common.CanonicalizerPhase;

public class LowTier {

    public CanonicalizerPhase getCanonicalizerWithoutGVN() {
        return null;
    }
}
