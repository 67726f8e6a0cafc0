package com.oracle.svm.enterprise.profiling.data;

/**
 * Interface that denotes the options for where the counters can be stored, and specifies which
 * operations are supported to work with the data store.
 */
public interface CounterStore {
    /**
     * Returns the first slot index of the reserved range; later reads and writes address records
     * by this index.
     */
    int allocate(int slots);

    long[] read(int start, int length);

    void write(int start, long[] data);

    /**
     * When true, read returns raw counters that the kind must turn into records, and write must
     * not be called.
     */
    boolean isReadOnly();
}
