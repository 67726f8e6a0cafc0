// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec.collection;

import org.graalvm.word.LocationIdentity;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

/** The counters of path profiling, allocated per key; the obfuscated name is the compiler's. */
public interface d<T> {
    /** Whether the counters are kept in memory outside the Java heap. */
    boolean fi();

    /** Allocates counters for the key and returns the index of the first one. */
    int a(T key, int toAllocate);

    /** The node that computes the address offset of a counter of the key. */
    ValueNode a(StructuredGraph graph, T key, ValueNode index, ValueNode indexComputationNode);

    /** The memory location of the counters. */
    LocationIdentity fj();

    /** The value of a counter of the key. */
    long a(T key, int index, int slot);

    /** Resets all counters to zero. */
    void iH();

    /** The size of the counter memory, in bytes. */
    long jq();

    void fk();

    /** The number of allocated counters. */
    long fl();

    /** The node that reads the counter at the resolved index. */
    ValueNode a(StructuredGraph graph, ValueNode resolvedIndex);

    default long getMemorySize() {
        return jq();
    }

    default void resetCounters() {
        iH();
    }
}
