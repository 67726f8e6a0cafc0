package com.oracle.svm.enterprise.profiling.path;

/**
 * Holds the context and the index of a profiling counter.
 */
public class CounterInformation {
    /**
     * The encoded call stack of the node that owns the counter.
     */
    private final String context;
    private final int index;

    /**
     * The index is the absolute counter index, which the phase also uses as its map key.
     */
    public CounterInformation(String context, int index) {
        this.context = context;
        this.index = index;
    }

    public String getContext() {
        return context;
    }

    /**
     * @return The counter index.
     */
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ProfilingCounterInformation[" + "context=" + context + ", " + "index=" + index + "]";
    }
}
