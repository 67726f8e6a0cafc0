package com.oracle.svm.enterprise.profiling.data;

/**
 * Storage for blocks of counters addressed by the index that allocate returns; read-only stores
 * reject setCounts.
 */
public interface CounterStore {
    /**
     * Allocates data for storing {@code length} counters.
     * 
     * @return The index (inclusive) of the first counter.
     */
    int allocate(int length);

    /**
     * Retrieves the stored counter data starting from the given {@code index}.
     * 
     * @param index The index of the first counter.
     * @param length The number of counters to get.
     * @return The retrieved counter data.
     */
    long[] getCounts(int index, int length);

    /**
     * Stores the input counter data starting from the given {@code index}.
     * 
     * @param index The storage index of the first counter to store.
     * @param counters The counter values to store.
     */
    void setCounts(int index, long[] counters);

    /**
     * Specifies whether this storage is read-only.
     */
    boolean isReadOnly();
}
