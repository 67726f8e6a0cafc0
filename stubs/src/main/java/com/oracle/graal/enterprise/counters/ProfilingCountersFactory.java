// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.counters;

/** Makes the counters of a profiling context. */
public interface ProfilingCountersFactory<T> {
    ProfilingCounters<T> createCounters(int memoryBudget, long seed);
}
