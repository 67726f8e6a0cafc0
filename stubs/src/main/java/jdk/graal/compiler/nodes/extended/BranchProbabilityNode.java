// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.calc.FloatingNode;

public class BranchProbabilityNode extends FloatingNode {
    /**
     * Takes no inputs here, unlike the compiler's node, which holds the probability and the
     * condition as its inputs.
     */
    protected BranchProbabilityNode(NodeClass<? extends BranchProbabilityNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public static final ProfileData.BranchProbabilityData ALWAYS_TAKEN_PROFILE = ProfileData.BranchProbabilityData.create(1.0, ProfileData.ProfileSource.UNKNOWN);

    public static final ProfileData.BranchProbabilityData FAST_PATH_PROFILE = ProfileData.BranchProbabilityData.create(0.99, ProfileData.ProfileSource.UNKNOWN);

    public static final ProfileData.BranchProbabilityData DEOPT_PROFILE = ProfileData.BranchProbabilityData.create(1e-6, ProfileData.ProfileSource.UNKNOWN);

    /** Marks a condition with the probability that it holds; the value is the condition's. */
    public static boolean probability(double probability, boolean condition) {
        return condition;
    }

    public static final double FREQUENT_PROBABILITY = 0.9;

    public static final double EXTREMELY_SLOW_PATH_PROBABILITY = 1e-6;

    public static final double NOT_FREQUENT_PROBABILITY = 0.1;
    public static final double LIKELY_PROBABILITY = 0.6;
    public static final double NOT_LIKELY_PROBABILITY = 1 - LIKELY_PROBABILITY;

    /** Marks a condition whose probability no profile knows; the value is the condition's. */
    public static boolean unknownProbability(boolean condition) {
        return condition;
    }

    public static final double SLOW_PATH_PROBABILITY = 0.01;
    public static final double VERY_SLOW_PATH_PROBABILITY = 1e-3;

    public static final double FAST_PATH_PROBABILITY = 0.99;

    public static final ProfileData.BranchProbabilityData NOT_LIKELY_PROFILE = ProfileData.BranchProbabilityData.create(0.4, ProfileData.ProfileSource.UNKNOWN);

    public static final ProfileData.BranchProbabilityData SLOW_PATH_PROFILE = ProfileData.BranchProbabilityData.create(0.01, ProfileData.ProfileSource.UNKNOWN);
    public static final ProfileData.BranchProbabilityData LIKELY_PROFILE = ProfileData.BranchProbabilityData.create(0.6, ProfileData.ProfileSource.UNKNOWN);
}
