/*
 * Keeps three thread-safe tallies (hits, misses and partial matches), each in its own AtomicLong
 * and bumped by its own record method. hitCountBelow lets a caller stop once hits reach a limit,
 * and toString prints all three counts on separate lines.
 */
package com.oracle.svm.enterprise.profiling;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Contains counts of all recorded event types.
 */
public final class ProfileMatchStatistics {

    private final AtomicLong hitCount = new AtomicLong(0);

    public void recordHit() {
        hitCount.incrementAndGet();
    }

    /**
     * Compares a single snapshot of the hit count with the limit. For example, with 3 hits, a
     * limit of 3 gives false and a limit of 4 gives true.
     */
    public boolean hitCountBelow(int limit) {
        return hitCount.get() < limit;
    }

    private final AtomicLong missCount = new AtomicLong(0);

    public void recordMiss() {
        missCount.incrementAndGet();
    }

    private final AtomicLong partialMatchCount = new AtomicLong(0);

    public void recordPartialMatch() {
        partialMatchCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return "Hit count = %s%nMiss count = %s%nPartial match count = %s".formatted(hitCount.get(), missCount.get(), partialMatchCount.get());
    }
}
