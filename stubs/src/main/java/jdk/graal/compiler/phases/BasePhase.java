// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class BasePhase<T> {

    public void apply(StructuredGraph arg0, HighTierContext arg1) {
    }

    public static class NotApplicable {
    }

    protected void run(StructuredGraph graph, T providers) {
    }

    public boolean checkContract() {
        return false;
    }
    public static boolean isInlineConstantsEnabled() { return false; }
    public static Object groupSplitsByPosition(StructuredGraph arg0) { return null; }
}
