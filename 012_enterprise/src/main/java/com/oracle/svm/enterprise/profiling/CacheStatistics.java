/*
 * Counts cache hits, misses and partial matches in atomic counters, so concurrent threads can
 * record without losing increments. toString reads each counter separately, so its three values
 * may come from different moments.
 */
package com.oracle.svm.enterprise.profiling;

import java.util.concurrent.atomic.AtomicLong;

public final class CacheStatistics {
    private final AtomicLong hitCount = new AtomicLong(0);
    private final AtomicLong missCount = new AtomicLong(0);
    private final AtomicLong partialMatchCount = new AtomicLong(0);

    public void recordHit() {
        hitCount.incrementAndGet();
    }

    /**
     * Strict comparison: hitCountBelow(3) is true for 0 to 2 hits.
     */
    public boolean hitCountBelow(int i) {
        return hitCount.get() < i;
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
