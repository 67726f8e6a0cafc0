/*
 * Owns the build-time state for profiling counters. It creates C globals for counter memory, the
 * counter count and uninterruptible counters, plus path counters when path profiling is on, and
 * implements CounterStore over a PathCounterCollection. Counter ranges are reserved from one
 * shared atomic index and read back by summing each counter over all copies in the collection. The
 * @Fold accessors let the matching invocation plugins turn these handles into graph constants.
 * registerAccessedGlobals registers the globals with CGlobalDataFeature at build time, and reset
 * rewinds the index.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.graal.phases.pathspec.collection.PathCounterCollection;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.profiling.path.PathCounterFactory;
import com.oracle.svm.enterprise.profiling.path.PathCounterTable;
import com.oracle.svm.enterprise.profiling.path.PathProfile;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.LocationIdentity;

public final class ProfilingData implements CounterStore {

    private static final String memoryStartSymbolName = "native-image-profiling-data";
    private static final String instrumentationSymbolName = "profiling-data-instrumentation";
    private static final String numberOfCountersSymbolName = "native-image-profiling-number-of-counters";
    private static final String uninterruptibleCountersSymbolName = "profiling-uninterruptible-counters-symbol";

    /**
     * Next free counter index. getAndAdd in allocate gives concurrent callers disjoint ranges.
     */
    private final AtomicInteger nextIndex;

    private final PathCounterCollection<Integer> collection;
    private final PathCounterTable<Integer> pathCounterTable;
    /**
     * Set only when path profiling is enabled; stays null otherwise, as does pathProfile.
     */
    private CGlobalData<CLongPointer> pathCounterData;
    private PathProfile pathProfile;

    private final CGlobalData<CLongPointer> memoryStartData;
    private final CGlobalData<CLongPointer> numberOfCountersData;
    private final CGlobalData<CLongPointer> uninterruptibleCountersData;

    /**
     * A named memory location that is mutable, so the compiler does not treat accesses tagged with
     * it as reads of immutable memory.
     */
    public static final LocationIdentity profilingLocation = NamedLocationIdentity.mutable("PROFILING_LOCATION");

    public ProfilingData() {
        nextIndex = new AtomicInteger();

        // registerAccessedGlobals and reset check the same option before they touch pathProfile or
        // pathCounterData.
        if (ProfilingPathProfilePhase.Options.ProfilingEnablePathProfiling.getValue()) {
            pathProfile = new PathProfile();
            pathCounterData = pathProfile.createCounters();
        }

        // The total path count from the hosted options sets the size of the collection.
        int totalNumberOfPaths = PathCounterCollection.Options.getTotalNumberOfPaths(HostedOptionValues.singleton());
        collection = new PathCounterCollection<>(instrumentationSymbolName, new PathCounterFactory<>(), totalNumberOfPaths, true);
        pathCounterTable = (PathCounterTable<Integer>) collection.getCounterTable();
        memoryStartData = CGlobalDataFactory.createWord(memoryStartSymbolName);
        numberOfCountersData = pathCounterTable.createCountData(numberOfCountersSymbolName);
        // The count and counter globals come from the path counter table, while memoryStart is a
        // single word global.
        uninterruptibleCountersData = pathCounterTable.createCounterData(uninterruptibleCountersSymbolName);
    }

    @Fold
    public CGlobalData<CLongPointer> memoryStart() {
        return memoryStartData;
    }

    @Fold
    public CGlobalData<CLongPointer> pathCounters() {
        return pathCounterData;
    }

    @Fold
    public PathProfile pathProfilingInstrumentation() {
        return pathProfile;
    }

    @Fold
    public CGlobalData<CLongPointer> numberOfCounters() {
        return numberOfCountersData;
    }

    @Fold
    public CGlobalData<CLongPointer> uninterruptibleCounters() {
        return uninterruptibleCountersData;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void registerAccessedGlobals() {
        CGlobalDataFeature accessFeature = CGlobalDataFeature.singleton();
        accessFeature.registerAsAccessedOrGet(memoryStartData);
        accessFeature.registerAsAccessedOrGet(numberOfCountersData);
        accessFeature.registerAsAccessedOrGet(uninterruptibleCountersData);

        if (ProfilingPathProfilePhase.Options.ProfilingEnablePathProfiling.getValue()) {
            accessFeature.registerAsAccessedOrGet(pathCounterData);
            pathProfile.registerAsAccessed();
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void reset() {
        // Only the index is rewound, so allocation starts again at 0; the collection itself is not
        // touched.
        nextIndex.set(0);
        if (ProfilingPathProfilePhase.Options.ProfilingEnablePathProfiling.getValue()) {
            pathProfile.reset();
        }
   }

    public void flushPathCounters() {
        pathCounterTable.flushCounters();
    }

    @Override
    public int allocate(int size, boolean uninterruptible) {
        // Example: with the index at 0, allocate(3) reserves 0..2 and moves the index to 3, and
        // the next allocate(2) gets 3..4. The result is whatever collection.allocate returns for
        // that range.
        int fromIndex = nextIndex.getAndAdd(size);
        return collection.allocate(fromIndex, size, uninterruptible);
    }

    @Override
    public long[] readCounters(int fromIndex, int length, boolean uninterruptible) {
        List<Long> counters = new ArrayList<>();
        // Reads through the runtime profile's data singleton rather than through this instance. It
        // picks the uninterruptible counters global or the memoryStart global.
        CLongPointer counterArray = uninterruptible
                ? ProfilingRuntimeProfile.instance().data().uninterruptibleCounters().get()
                : ProfilingRuntimeProfile.instance().data().memoryStart().get();

        for (int profileIndex = 0; profileIndex < length; profileIndex++) {
            // Each counter is the sum of its values over all copies.
            long sum = 0;
            // Example: with 3 copies, the counter at fromIndex + 1 is the sum of its values in
            // copies 0, 1 and 2.
            for (int i = 0; i < collection.getNumberOfCopies(); i++) {
                final long counter = getPathCounterTable()
                        .readCounter(counterArray, fromIndex + profileIndex, i, uninterruptible);
                sum += counter;
            }
            counters.add(sum);
        }

        // A length of 0 yields an empty array.
        return counters.stream().mapToLong(l -> l).toArray();
    }

    @Override
    public void writeCounters(int fromIndex, long[] counters) {
        // Always fails; isReadOnly returning true tells callers not to write.
        throw new UnsupportedOperationException("Instrumentation data cannot be modified.");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }


    public PathCounterCollection<Integer> getCollection() {
        return collection;
    }

    /**
     * Marked uninterruptible so uninterruptible callers may call it, and it may be inlined into
     * them.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public PathCounterTable<Integer> getPathCounterTable() {
        return pathCounterTable;
    }
}
