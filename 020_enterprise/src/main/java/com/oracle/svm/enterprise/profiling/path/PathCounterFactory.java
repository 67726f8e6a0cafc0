/*
 * Returns a new ProfilingCounters for each request, passing the slot count and the no-keys flag
 * through unchanged.
 */
package com.oracle.svm.enterprise.profiling.path;

/**
 * Makes the {@link ProfilingCounters} of path profiling.
 */
public class PathCounterFactory<T> implements com.oracle.graal.phases.pathspec.collection.e<T> {
    @Override
    public com.oracle.graal.phases.pathspec.collection.d<T> a(int slotCount, boolean noKeys) {
        return new ProfilingCounters<>(slotCount, noKeys);
    }
}
