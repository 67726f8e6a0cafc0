/*
 * Counts hits, misses and partial matches in separate atomic longs, so threads can increment them
 * without locking; each counter is read on its own, so toString may combine values from different
 * moments.
 */
package com.oracle.svm.enterprise.profiling;

import java.util.concurrent.atomic.AtomicLong;

/** Thread-safe counters for hits, misses and partial matches. */
public final class ProfilingStatisticsCounters {
    private final AtomicLong hitCount = new AtomicLong(0);
    private final AtomicLong missCount = new AtomicLong(0);
    private final AtomicLong partialMatchCount = new AtomicLong(0);

    public ProfilingStatisticsCounters() {
    }

    public void incHitCount() {
        hitCount.incrementAndGet();
    }

    /**
     * True while fewer than count hits have been recorded; with 3 hits and count 5 it returns
     * true.
     */
    public boolean isHitCountBelowMin(int count) {
        return hitCount.get() < count;
    }

    public void incMissCount() {
        missCount.incrementAndGet();
    }

    public void incPartialMatchCount() {
        partialMatchCount.incrementAndGet();
    }

    @Override
    public String toString() {
        // Each %n becomes the platform line separator, giving one counter per line.
        return "Hit count = %s%nMiss count = %s%nPartial match count = %s".formatted(
                        hitCount.get(),
                        missCount.get(),
                        partialMatchCount.get());
    }
}
