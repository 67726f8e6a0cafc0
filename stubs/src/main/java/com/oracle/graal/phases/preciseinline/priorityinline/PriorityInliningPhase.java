// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

public class PriorityInliningPhase {
    public static class Options {
        public static Object[] PriorityInlining;
    }
}
