/*
 * Counts hits, misses and partial matches in three separate AtomicLong counters, so threads can
 * record outcomes without locking; toString reads each counter on its own, so its three numbers
 * need not come from one instant.
 */
package com.oracle.svm.enterprise.profiling;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects hit, miss and partial match counts.
 */
public final class MatchStatistics {
    private final AtomicLong hitCount = new AtomicLong(0);
    private final AtomicLong missCount = new AtomicLong(0);
    private final AtomicLong partialMatchCount = new AtomicLong(0);

    public void recordHit() {
        hitCount.incrementAndGet();
    }

    /**
     * The comparison is strict: with 5 recorded hits, a value of 5 returns false and 6 returns
     * true.
     */
    public boolean isHitCountBelow(int value) {
        return hitCount.get() < value;
    }

    public void recordMiss() {
        missCount.incrementAndGet();
    }

    public void recordPartialMatch() {
        partialMatchCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return "Hit count = %s%nMiss count = %s%nPartial match count = %s".formatted(hitCount.get(), missCount.get(), partialMatchCount.get());
    }
}
