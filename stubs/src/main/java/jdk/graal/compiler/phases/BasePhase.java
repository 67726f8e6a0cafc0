// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class BasePhase<T> {

    /**
     * This apply only calls run; the compiler's apply also opens debug scopes and timers around
     * the run.
     */
    @SuppressWarnings("unchecked")
    public void apply(StructuredGraph arg0, HighTierContext arg1) {
        run(arg0, (T) arg1);
    }

    /** Runs the phase on the graph with the providers it is given. */
    @SuppressWarnings("unchecked")
    public void apply(StructuredGraph graph, jdk.graal.compiler.nodes.spi.CoreProviders providers) {
        run(graph, (T) providers);
    }

    /** Why a phase does not apply to a graph in its current state. */
    public static class NotApplicable {
        private final String reason;

        public NotApplicable(String reason) {
            this.reason = reason;
        }

        /** Not applicable unless the graph has passed the given stage. */
        public static java.util.Optional<NotApplicable> unlessRunAfter(BasePhase<?> phase, jdk.graal.compiler.nodes.GraphState.StageFlag stage, jdk.graal.compiler.nodes.GraphState graphState) {
            return graphState.isAfterStage(stage) ? java.util.Optional.empty() : java.util.Optional.of(new NotApplicable(phase.getClass().getSimpleName() + " must run after " + stage));
        }

        @Override
        public String toString() {
            return reason;
        }
    }

    /** What {@link #notApplicableTo} answers for a phase that applies to a graph in any state. */
    public static final java.util.Optional<NotApplicable> ALWAYS_APPLICABLE = java.util.Optional.empty();

    /** Empty when the phase applies to a graph in the given state, else the reason it does not. */
    public java.util.Optional<NotApplicable> notApplicableTo(jdk.graal.compiler.nodes.GraphState graphState) {
        return java.util.Optional.empty();
    }

    protected void run(StructuredGraph graph, T providers) {
    }

    /** The factor by which this phase may grow the code; a phase that adds no code gives 1. */
    public float codeSizeIncrease() {
        return 1.0f;
    }

    public boolean checkContract() {
        return false;
    }
}
