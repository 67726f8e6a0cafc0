// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

public class BranchProbabilityNode extends FloatingNode {
    protected BranchProbabilityNode(NodeClass<? extends BranchProbabilityNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public static BranchProbabilityNode ALWAYS_TAKEN_PROFILE;

    public static BranchProbabilityNode FAST_PATH_PROFILE;

    public static BranchProbabilityNode DEOPT_PROFILE;

    public static boolean probability(double arg0, boolean arg1) {
        return false;
    }

    public static BranchProbabilityNode FREQUENT_PROBABILITY;

    public static BranchProbabilityNode EXTREMELY_SLOW_PATH_PROBABILITY;

    public static BranchProbabilityNode NOT_FREQUENT_PROBABILITY;

    public static BranchProbabilityNode SLOW_PATH_PROBABILITY;

    public static BranchProbabilityNode FAST_PATH_PROBABILITY;

    public static BranchProbabilityNode NOT_LIKELY_PROFILE;

    public static BranchProbabilityNode SLOW_PATH_PROFILE;
    public static Object LIKELY_PROFILE;
}
