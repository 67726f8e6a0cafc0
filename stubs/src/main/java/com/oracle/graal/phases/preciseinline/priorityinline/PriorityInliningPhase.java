// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class PriorityInliningPhase extends BasePhase<HighTierContext> {
    public static class Options {
        public static Object[] PriorityInlining;
    }
}
