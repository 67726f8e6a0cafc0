// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class GraphState {

    public static enum StageFlag {
        VECTOR_LOWERING,
        LOW_TIER_LOWERING;
    }
}
