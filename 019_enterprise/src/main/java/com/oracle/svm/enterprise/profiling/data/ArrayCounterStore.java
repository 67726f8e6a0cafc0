package com.oracle.svm.enterprise.profiling.data;

import java.util.ArrayList;

/**
 * Stores counter records in a growable list; each allocation reserves a single entry that holds a
 * whole record array.
 */
public final class ArrayCounterStore implements CounterStore {
    /**
     * One entry per allocation, whatever slot count was requested; the start index is the list
     * position.
     */
    private final ArrayList<long[]> slots = new ArrayList<>();

    @Override
    public int allocate(int slots) {
        // The slots argument is ignored, so consecutive allocations get consecutive indices 0, 1,
        // 2, and so on.
        int index = this.slots.size();
        this.slots.add(null);

        return index;
    }

    @Override
    public long[] read(int start, int length) {
        // The length is ignored; the whole array stored at start is returned, or null if it was
        // never written.
        return this.slots.get(start);
    }

    @Override
    public void write(int start, long[] profile) {
        // Stores the array by reference, replacing any earlier record at this index.
        this.slots.set(start, profile);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
