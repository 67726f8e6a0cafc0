/*
 * Hosted-side allocator and runtime reader for instrumentation counters. allocate hands out
 * consecutive long slots from an atomic index, and a supplier derives the byte size of the
 * counters CGlobalData from that index. When the path profiling option is on, a
 * PathProfilingSupport and its own counter global are created as well. registerGlobals registers
 * the globals with CGlobalDataFeature, and reset rewinds allocation. Reads go through the
 * CLongPointer of the profile instance's counters, and writes are rejected because the store
 * reports itself read-only.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.enterprise.profiling.path.PathProfilingSupport;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CLongPointer;

/**
 * Class to hold profile data for runtime profile collection and then reading the values as counter
 * data.
 */
public final class ProfilingData implements CounterStore {
    /**
     * Symbol used to export the location of the data at runtime.
     */
    private static final String DATA_NAME = "native-image-profiling-data";

    /**
     * Counter allocation information.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();
    /**
     * Size in bytes is nextIndex times 8. For example, after allocate(3) and allocate(2) the index
     * is 5, giving 40 bytes.
     */
    private final CGlobalData<CLongPointer> counterData = CGlobalDataFactory.createBytes(
            (IntSupplier) () -> nextIndex.get() * Long.BYTES, DATA_NAME);

    /**
     * Additional fields for path profiling support.
     */
    private CGlobalData<CLongPointer> pathCounterData;
    /**
     * Both path profiling fields stay null unless the path profiling option is on at construction;
     * registerGlobals and reset recheck that option before using them.
     */
    private PathProfilingSupport pathProfiling;

    public ProfilingData() {
        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            pathProfiling = new PathProfilingSupport();
            pathCounterData = pathProfiling.getCounterData();
        }
    }

    @Fold
    public CGlobalData<CLongPointer> counters() {
        return counterData;
    }

    @Fold
    public CGlobalData<CLongPointer> pathCounters() {
        return pathCounterData;
    }

    @Fold
    public PathProfilingSupport pathProfilingInstrumentation() {
        return pathProfiling;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void registerGlobals() {
        var feature = CGlobalDataFeature.singleton();
        // The main counters global is always registered; the path counter global is registered and
        // its support initialized only under the path profiling option.
        feature.registerAsAccessedOrGet(counterData);
        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            feature.registerAsAccessedOrGet(pathCounterData);
            pathProfiling.initialize();
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void reset() {
        // Rewinding to zero lets the next allocation start again at slot 0 and shrinks the size
        // the counter data supplier reports.
        nextIndex.set(0);
        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            pathProfiling.reset();
        }
    }

    @Override
    public int allocate(int slots) {
        // Returns the first slot of the new range: on a fresh store, allocate(3) returns 0 and the
        // next allocate(2) returns 3.
        return nextIndex.getAndAdd(slots);
    }

    @Override
    public long[] read(int start, int length) {
        List<Long> counters = new ArrayList<>();
        // The counters come from ProfilingInstrumentationProfile.instance(), not from this
        // object's field; slot start+i is the i-th long after that pointer.
        var data = (CLongPointer) ProfilingInstrumentationProfile.instance().data().counters().get();
        for (int i = 0; i < length; i++) {
            counters.add(data.read(start + i));
        }
        return counters.stream().mapToLong(Long::longValue).toArray();
    }

    @Override
    public void write(int start, long[] profile) {
        throw new UnsupportedOperationException("Instrumentation data cannot be modified.");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
