/*
 * Provides a read-only counter store whose counts come from native path-profiling memory. The
 * constructor sizes a PathSpecOptions collection by the MaxPaths option and takes its counters as
 * the profiler. It also creates CGlobalData symbols for the memory-start pointer, the counters'
 * memory size and an allocation-failure message. Path profiling data is created only when
 * ProfilingEnablePathProfiling is set. allocate hands out consecutive slot ranges, and getCounts
 * sums every counter across all path types. registerForAccess and reset are hosted-only; reset
 * rewinds slot numbering and clears path-profiling caches.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.NamedLocationIdentity;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.LocationIdentity;

public final class ProfilingDataCounterStore implements CounterStore {

    /**
     * Symbol names for the CGlobalData entries; the same string also serves as the collection's
     * instrumentation name.
     */
    private static final String PROFILING_DATA_SYMBOL = "native-image-profiling-data";
    private static final String INSTRUMENTATION_NAME = "profiling-data-instrumentation";
    private static final String COUNTERS_MEMORY_SIZE_SYMBOL = "native-image-profiling-counters-memory-size";
    //@formatter:off
    private static final String ALLOCATION_FAILED_FORMAT = "Failed to allocate the memory the size of %s needed for the profiling run. " +
            "Try reducing the current value of " +
            com.oracle.graal.phases.pathspec.collection.PathSpecOptions.Options.MaxPaths.getName()
            + "=%d and compile the program again.\0";
    //@formatter:on

    private final AtomicInteger nextSlot = new AtomicInteger();
    /**
     * Owns counter allocation and the number of path types; its counters object is the profiler
     * below.
     */
    private final com.oracle.graal.phases.pathspec.collection.PathSpecOptions<Integer> counterCollection;
    private final com.oracle.svm.enterprise.profiling.path.ProfilingCounters<Integer> pathProfiler;

    /**
     * These two stay null unless path profiling is enabled in the constructor.
     */
    private CGlobalData<WordPointer> pathCounters;
    private com.oracle.svm.enterprise.profiling.path.PathProfilingFeature pathProfilingInstrumentation;
    private final CGlobalData<WordPointer> pointerToPointerToMemoryStart;
    private final CGlobalData<CLongPointer> profilingCountersMemorySize;
    private final CGlobalData<CCharPointer> allocationFailedErrorMessage;

    /**
     * The message is built lazily when the bytes are requested, for example "...the size of <human
     * size>... MaxPaths=N...". The trailing NUL in the format makes the ASCII bytes a C string.
     */
    private Supplier<byte[]> allocationErrorMessage(int maxPaths) {
        return () -> String.format(ALLOCATION_FAILED_FORMAT, ByteFormattingUtil.bytesToHuman(pathProfiler.getMemorySize()), maxPaths)
                .getBytes(StandardCharsets.US_ASCII);
    }

    public ProfilingDataCounterStore() {
        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            pathProfilingInstrumentation = new com.oracle.svm.enterprise.profiling.path.PathProfilingFeature();
            pathCounters = pathProfilingInstrumentation.createPathProfilingData();
        }
        int maxPaths = com.oracle.graal.phases.pathspec.collection.PathSpecOptions.Options.getMaxPaths(HostedOptionValues.singleton());
        counterCollection = new com.oracle.graal.phases.pathspec.collection.PathSpecOptions<>(INSTRUMENTATION_NAME, new com.oracle.svm.enterprise.profiling.path.PathCounterFactory<>(), maxPaths,
                true);
        // The cast relies on PathCounterFactory producing ProfilingCounters instances.
        pathProfiler = (com.oracle.svm.enterprise.profiling.path.ProfilingCounters<Integer>) counterCollection.getCounters();

        pointerToPointerToMemoryStart = CGlobalDataFactory.createWord(PROFILING_DATA_SYMBOL);
        profilingCountersMemorySize = pathProfiler.createDataSymbol(COUNTERS_MEMORY_SIZE_SYMBOL);
        allocationFailedErrorMessage = CGlobalDataFactory.createBytes(allocationErrorMessage(maxPaths));
    }

    /**
     * Fold-annotated getters can be replaced by constants when the receiver is constant, as the
     * fold plugins for two of them do.
     */
    @Fold
    public CGlobalData<WordPointer> getPointerToPointerToMemoryStart() {
        return pointerToPointerToMemoryStart;
    }

    @Fold
    public CGlobalData<WordPointer> getPathCounters() {
        return pathCounters;
    }

    @Fold
    public com.oracle.svm.enterprise.profiling.path.PathProfilingFeature getPathProfilingInstrumentation() {
        return pathProfilingInstrumentation;
    }

    @Fold
    public CGlobalData<CLongPointer> getProfilingCountersMemorySize() {
        return profilingCountersMemorySize;
    }

    @Fold
    public CGlobalData<CCharPointer> getAllocationFailedErrorMessage() {
        return allocationFailedErrorMessage;
    }

    /**
     * pathCounters is registered only when path profiling is enabled, matching the constructor,
     * which creates it only in that case.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void registerForAccess() {
        CGlobalDataFeature instance = CGlobalDataFeature.singleton();
        instance.registerAsAccessedOrGet(pointerToPointerToMemoryStart);
        instance.registerAsAccessedOrGet(profilingCountersMemorySize);

        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            instance.registerAsAccessedOrGet(pathCounters);
            pathProfilingInstrumentation.initializeDefaults();
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void reset() {
        // Restarts slot numbering, so the next allocate begins again at index 0.
        nextSlot.set(0);

        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            pathProfilingInstrumentation.clearCaches();
        }
    }

    public void clearInstrumentation() {
        pathProfiler.resetCounters();
    }

    @Override
    public int allocate(int length) {
        // Slots are reserved atomically: with nextSlot at 0, allocate(3) uses index 0 and moves
        // nextSlot to 3, and a following allocate(2) uses index 3. The caller receives the
        // collection's returned id, not the raw index.
        int index = nextSlot.getAndAdd(length);
        int pathId = counterCollection.allocateCounters(index, length);
        return pathId;
    }

    @Override
    public long[] getCounts(int index, int length) {
        List<Long> counters = new ArrayList<>();
        // The cast assumes the profiler's memory start is laid out as longs.
        CLongPointer memoryStart = (CLongPointer) pathProfiler.getMemoryStart();
        for (int j = 0; j < length; j++) {
            long counterValueSum = 0L;
            // Each slot's value is the sum over all path types; for example, counts 4 and 6 under
            // two path types give 10.
            for (int pathType = 0; pathType < counterCollection.getPathTypeCount(); ++pathType) {
                counterValueSum += getPathProfiler().readCounter(memoryStart, index + j, pathType);
            }
            counters.add(counterValueSum);
        }

        // Unboxes the collected sums into a long array of length entries.
        return counters.stream().mapToLong(l -> l).toArray();
    }

    @Override
    public void setCounts(int index, long[] counters) {
        // Matches isReadOnly returning true: counts come only from instrumentation memory.
        throw new UnsupportedOperationException("Instrumentation data cannot be modified.");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public com.oracle.graal.phases.pathspec.collection.PathSpecOptions<Integer> getCounterCollection() {
        return counterCollection;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public com.oracle.svm.enterprise.profiling.path.ProfilingCounters<Integer> getPathProfiler() {
        return pathProfiler;
    }

    /**
     * A mutable named location identity that compiler memory accesses can use for profiling data.
     */
    public static final LocationIdentity PROFILING_LOCATION = NamedLocationIdentity.mutable("PROFILING_LOCATION_LEGACY");
}
