// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.counters;

import jdk.graal.compiler.options.OptionKey;

/** Counters split into CPU-local slots. */
public final class CpuLocalCounters {
    private CpuLocalCounters() {
    }

    public static class Options {
        public static final OptionKey<Integer> MaxCpuLocalsPerCounter = new OptionKey<>(4);
    }

    /** The count rounded up to a multiple of the slots per counter. */
    public static long align(int count, int slotsPerCounter) {
        return ((long) count + slotsPerCounter - 1) / slotsPerCounter * slotsPerCounter;
    }
}
