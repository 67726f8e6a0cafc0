/*
 * Keeps one long array per allocated slot in a growable list, so slot indexes are list positions
 * starting at zero.
 */
package com.oracle.svm.enterprise.profiling.data;

import java.util.ArrayList;

/**
 * A standard {@link CounterStore} using a list data structure to store the counters.
 */
public final class ListCounterStore implements CounterStore {
    private final ArrayList<long[]> counterArrays = new ArrayList<>();

    @Override
    public int allocate(int length) {
        // The requested length is ignored: each call reserves exactly one slot, initially null,
        // until setCounts fills it.
        int newIndex = counterArrays.size();
        counterArrays.add(null);
        return newIndex;
    }

    @Override
    public long[] getCounts(int index, int length) {
        return counterArrays.get(index);
    }

    @Override
    public void setCounts(int index, long[] counters) {
        counterArrays.set(index, counters);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

}
