/*
 * Counts hits, misses and partial matches, each in its own AtomicLong so concurrent increments are
 * not lost. toString prints the three counts on separate lines.
 */
package com.oracle.svm.enterprise.profiling;

import java.util.concurrent.atomic.AtomicLong;

public final class MatchCounters {

    private final AtomicLong hitCount = new AtomicLong(0);
    private final AtomicLong missCount = new AtomicLong(0);
    private final AtomicLong partialMatchCount = new AtomicLong(0);

    public void recordHit() {
        hitCount.incrementAndGet();
    }

    public boolean hitsBelow(int limit) {
        // The long count is compared with an int limit; a limit of 0 or less gives false, since
        // the count starts at 0 and only grows.
        return hitCount.get() < limit;
    }

    public void recordMiss() {
        missCount.incrementAndGet();
    }

    public void recordPartialMatch() {
        partialMatchCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return "Hit count = %s%nMiss count = %s%nPartial match count = %s".formatted(
                hitCount.get(),
                missCount.get(),
                partialMatchCount.get());
    }
}
