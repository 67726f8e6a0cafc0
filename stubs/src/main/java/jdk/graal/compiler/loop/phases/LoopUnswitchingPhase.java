// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.loop.phases;

import jdk.graal.compiler.nodes.loop.LoopPolicies;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.phases.common.CanonicalizerPhase;

public class LoopUnswitchingPhase extends BasePhase<CoreProviders> {

    /**
     * Drops both arguments here; the compiler's phase keeps them to run.
     */
    public LoopUnswitchingPhase(LoopPolicies policies, CanonicalizerPhase canonicalizer) {
    }
}
