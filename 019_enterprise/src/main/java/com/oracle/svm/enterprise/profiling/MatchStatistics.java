/*
 * Keeps three counters for hit, miss and partial match outcomes, offers a hit threshold check and
 * prints a three-line summary. The counters are AtomicLong, so increments made from several
 * threads at once are not lost.
 */
package com.oracle.svm.enterprise.profiling;

import java.util.concurrent.atomic.AtomicLong;

public final class MatchStatistics {
    private final AtomicLong hitCount;
    private final AtomicLong missCount;
    private final AtomicLong partialMatchCount;

    public MatchStatistics() {
        hitCount = new AtomicLong(0);
        missCount = new AtomicLong(0);
        partialMatchCount = new AtomicLong(0);
    }

    public void recordHit() {
        hitCount.incrementAndGet();
    }

    /**
     * The comparison is strict: with n = 5, four hits return true and five hits return false.
     */
    public boolean isHitCountBelow(int n) {
        return hitCount.get() < n;
    }

    public void recordMiss() {
        missCount.incrementAndGet();
    }

    public void recordPartialMatch() {
        partialMatchCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return "Hit count = " + hitCount.get() + "\n" +
                "Miss count = " + missCount.get() + "\n" +
                "Partial match count = " + partialMatchCount.get();
    }
}
