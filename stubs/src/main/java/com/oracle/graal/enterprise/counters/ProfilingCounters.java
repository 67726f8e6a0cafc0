// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.counters;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import org.graalvm.word.LocationIdentity;

/** Counters of path profiling, allocated per key; each counter may be split over CPU-local slots. */
public interface ProfilingCounters<T> {
    boolean isSupported();

    void allocateCounters(T key, int branches, int cpuCounters);

    long getRemainingBytes(int sizeOfCpuCounters);

    ValueNode getCounterAddress(StructuredGraph graph, T key, int cpuCounters);

    LocationIdentity getLocationIdentity();

    long readCounter(T key, int offset, int index, int cpuCounters);

    void clear();

    long getAllocatedCounters(int cpuCounters);
}
