// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.schedule;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.StructuredGraph;

public class SchedulePhase extends BasePhase<CoreProviders> {

    /** Where floating nodes are placed. */
    public enum SchedulingStrategy {
        EARLIEST,
        LATEST,
        LATEST_OUT_OF_LOOPS
    }

    public SchedulePhase() {
    }

    public SchedulePhase(SchedulingStrategy strategy) {
    }

    /** Schedules the graph; the schedule itself only the compiler makes. */
    public void apply(StructuredGraph graph, CoreProviders context) {
        run(graph, context);
    }

    public static void runWithoutContextOptimizations(StructuredGraph arg0) {
    }

    public static class FinalSchedulePhase {
    }

    public static class Instance {

        /**
         * Always 0 here, so all frequencies compare equal; the compiler's orders them.
         */
        public static int compareRelativeFrequencies(double arg0, double arg1) {
            return 0;
        }
    }

    /** Schedules the graph with the strategy, with or without building the control-flow graph; the compiler schedules. */
    public static void runWithoutContextOptimizations(jdk.graal.compiler.nodes.StructuredGraph graph, SchedulingStrategy strategy, boolean immutableGraph) {
    }
}
