package com.oracle.svm.enterprise.pgocounters.profiles;

/**
 * Describes one counter slot: a free-form context string and the slot index within the counter
 * array.
 */
public class ProfilingCounterInformation {

    /* Extra information about the piece of context we currently track about the profiling counter we have */
    private final String context;
    /* Each counter in the profiling can be seen as the index of an array of 64 bit counters */
    private final int index;

    public ProfilingCounterInformation(String context, int index) {
        this.context = context;
        this.index = index;
    }

    /**
     * Static factory equal to the constructor.
     */
    static public ProfilingCounterInformation of(String context, int index) {
        return new ProfilingCounterInformation(context, index);
    }

    public String getContext() {
        return context;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ProfilingCounterInformation[" + "context=" + context + ", index=" + index + "]";
    }

}
