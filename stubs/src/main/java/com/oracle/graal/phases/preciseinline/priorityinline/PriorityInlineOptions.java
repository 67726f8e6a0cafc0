// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import jdk.graal.compiler.options.OptionKey;

/** Options of priority inlining. */
public final class PriorityInlineOptions {
    private PriorityInlineOptions() {
    }

    /** Options of the compilations that priority inlining drives. */
    public static class HotCompilationOptions {
        /** Parsed graphs are kept for reuse across compilations. */
        public static final OptionKey<Boolean> UseGraphCache = new OptionKey<>(true);
        /** The class name of the policy factory; empty for the default policy. */
        public static final OptionKey<String> PriorityInliningPolicy = new OptionKey<>("");
    }
}
