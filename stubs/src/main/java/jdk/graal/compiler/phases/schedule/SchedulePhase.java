// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.schedule;

import jdk.graal.compiler.nodes.StructuredGraph;

public class SchedulePhase {

    public static void runWithoutContextOptimizations(StructuredGraph arg0) {
    }

    public static class FinalSchedulePhase {
    }
}
