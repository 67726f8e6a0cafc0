// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.loop.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.loop.LoopsData;
import jdk.graal.compiler.phases.tiers.MidTierContext;

import jdk.graal.compiler.nodes.GuardNode;
import jdk.graal.compiler.nodes.LogicNode;

public class SpeculativeGuardMovementPhase extends BasePhase<CoreProviders> {

    public static interface OverflowConditionGuardMaterializer {

        default GuardNode materializeOverflowGuard(GuardNode hoistingCandidateGuard, LogicNode overflowCondition) {
            return null;
        }
    }

    public static void performSpeculativeGuardMovement(MidTierContext arg0, StructuredGraph arg1, LoopsData arg2, boolean arg3, boolean arg4, Object arg5) {
    }
}
