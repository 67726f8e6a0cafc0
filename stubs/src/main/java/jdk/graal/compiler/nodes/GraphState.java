// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class GraphState {

    private boolean explicitExceptionsNoDeopt;

    /** The graph handles exceptions by explicit edges and is never deoptimized. */
    public void configureExplicitExceptionsNoDeopt() {
        explicitExceptionsNoDeopt = true;
    }

    public static enum StageFlag {
        VECTOR_LOWERING,
        FINAL_PARTIAL_ESCAPE,
        LOW_TIER_LOWERING,
        GUARD_MOVEMENT;
    }

    private final java.util.Set<StageFlag> stagesApplied = java.util.EnumSet.noneOf(StageFlag.class);

    /** Records that the graph has passed the stage. */
    public void setAfterStage(StageFlag stage) {
        stagesApplied.add(stage);
    }

    /**
     * Always false here, unlike the compiler.
     */
    public boolean requiresFutureStage(Object arg0) {
        return false;
    }

    public boolean isAfterStage(Object arg0) {
        return stagesApplied.contains(arg0);
    }
}
