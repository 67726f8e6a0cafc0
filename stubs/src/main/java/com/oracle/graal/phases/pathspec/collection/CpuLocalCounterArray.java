// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec.collection;

import jdk.graal.compiler.options.OptionKey;

/** Counters with one copy per processor. */
public class CpuLocalCounterArray {
    /** The options of processor-local counters. */
    public static class Options {
        public static final OptionKey<Integer> LocalsPerCounter = new OptionKey<>(1);
    }
}
