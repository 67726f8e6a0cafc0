/*
 * Creates path-profiling counter stores: the memory budget becomes the PathProfilingCounters
 * capacity, and the seed argument is not used.
 */
package com.oracle.svm.enterprise.pgocounters.profiles;

import com.oracle.graal.enterprise.counters.ProfilingCounters;
import com.oracle.graal.enterprise.counters.ProfilingCountersFactory;

public class PathProfilingCountersFactory<T> implements ProfilingCountersFactory<T> {
    @Override
    public ProfilingCounters<T> createCounters(int memoryBudget, long seed) {
       return new PathProfilingCounters<>(memoryBudget);
    }
}
