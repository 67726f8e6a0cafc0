// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.schedule;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.StructuredGraph;

public class SchedulePhase extends BasePhase<CoreProviders> {

    public static void runWithoutContextOptimizations(StructuredGraph arg0) {
    }

    public static class FinalSchedulePhase {
    }

    public static class Instance {

        public static int compareRelativeFrequencies(double arg0, double arg1) {
            return 0;
        }
    }
}
