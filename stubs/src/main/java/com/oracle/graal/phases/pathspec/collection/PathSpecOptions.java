// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec.collection;

import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;

/** A named collection of path-profiling counters, made by a factory. */
public class PathSpecOptions<T> {
    /** The options of path profiling. */
    public static class Options {
        public static final OptionKey<Integer> MaxPaths = new OptionKey<>(1000);
        public static final OptionKey<Integer> LocalsPerCounter = new OptionKey<>(1);

        public static int getMaxPaths(OptionValues values) {
            return MaxPaths.getValue(values);
        }
    }

    private final String name;
    private final d<T> counters;
    private final int maxPaths;
    private int allocated;

    public PathSpecOptions(String name, e<T> factory, int maxPaths, boolean noKeys) {
        this.name = name;
        this.maxPaths = maxPaths;
        this.counters = factory.a(1, noKeys);
    }

    public d<T> getCounters() {
        return counters;
    }

    /** Allocates counters at the index, at most maxPaths in all, and returns the index. */
    public synchronized int allocateCounters(int index, int length) {
        if (allocated + length > maxPaths) {
            throw new IllegalStateException(name + ": more than " + maxPaths + " counters");
        }
        allocated += length;
        return index;
    }

    /** The number of path types; each counter has one slot per type. */
    public int getPathTypeCount() {
        return 1;
    }

    /** Replaces the node by an increment of the counter of the key; only the compiler can. */
    public void record(FixedWithNextNode node, T key, ValueNode offset, ValueNode base, boolean useProcessorId) {
        throw new UnsupportedOperationException("counters are recorded by the compiler");
    }
}
