/*
 * Keeps counter arrays in memory with one list slot per allocation. allocate appends an empty slot
 * and returns its position, ignoring size, and writeCounters fills that slot.
 */
package com.oracle.svm.enterprise.profiling.data;

import java.util.ArrayList;

public final class InMemoryCounterStore implements CounterStore {

    private final ArrayList<long[]> counters;

    public InMemoryCounterStore() {
        counters = new ArrayList<>();
    }

    @Override
    public int allocate(int size, boolean uninterruptible) {
        int nextIndex = counters.size();
        counters.add(null);
        return nextIndex;
    }

    @Override
    public long[] readCounters(int startIndex, int length, boolean uninterruptible) {
        // Returns the whole array stored at startIndex, ignoring length; a slot that was never
        // written returns null.
        return counters.get(startIndex);
    }

    @Override
    public void writeCounters(int startIndex, long[] counters) {
        this.counters.set(startIndex, counters);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
