// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import java.util.Optional;
import jdk.graal.compiler.nodes.GraphState;
import jdk.graal.compiler.phases.BasePhase;

public class HighTierLoweringPhase extends LoweringPhase {
    public HighTierLoweringPhase(CanonicalizerPhase arg0) {
    }


    /**
     * Gives null here, not the Optional the compiler's phase returns.
     */
    public Optional<BasePhase.NotApplicable> notApplicableTo(GraphState graphState) {
        return null;
    }

    public void updateGraphState(GraphState graphState) {
    }
}
