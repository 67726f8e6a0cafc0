// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class ConditionalEliminationPhase extends BasePhase<CoreProviders> {
    public ConditionalEliminationPhase(CanonicalizerPhase arg0, boolean arg1) {
    }
}
