package com.oracle.svm.enterprise.pgocounters.profiles;

import com.oracle.graal.enterprise.counters.CpuLocalCounters;
import com.oracle.graal.enterprise.counters.ProfilingCounters;
import com.oracle.graal.enterprise.pathprofiling.PathProfilingInstrumentation;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.hosted.nodes.ReadReservedRegister;
import com.oracle.svm.enterprise.pgo.counters.profiles.PathProfilePhase.PgoPathOptions;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.util.function.IntSupplier;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.RightShiftNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.LocationIdentity;

/**
 * Counters for path profiling, allocated as one contiguous off-heap block; each key gets a fixed
 * offset, and slots are never freed.
 */
public class PathProfilingCounters<T> implements ProfilingCounters<T> {
    private static final String profilingName = "path-profiling";
    /* Right shift applied to the isolate thread address. */
    private static final int shiftAmount = 4;
    /* Number of counters allocated */
    private int allocatedCounters;
    /* Maps a key to a well-defined offset */
    private final EconomicMap<T, Integer> keyToOffset;
    /* Capacity of counters that can be allocated */
    private final int capacity;

    public PathProfilingCounters(int capacity) {
        keyToOffset = EconomicMap.create();
        allocatedCounters = 0;
        this.capacity = capacity;
    }

    public CGlobalData<CLongPointer> createCounterData() {
        // Returns null when path profiling is off, so callers must check for null before use.
        if (PgoPathOptions.PGOPathProfile.getValue()) {
            // Allocate counters
            return CGlobalDataFactory.createBytes(new IntSupplier() {
                @Override
                public int getAsInt() {

                    int maxCounters = PathProfilingInstrumentation.Options.PathProfileMaxTotalCounters.getValue(HostedOptionValues.singleton());
                    assert allocatedCounters <= maxCounters : "More counters were allocated than allowed.";
                    // The number of allocated counter may not be aligned to the maxCPUCounters. So, we align it before creating in memory.
                    int maxCPUCounters = CpuLocalCounters.Options.MaxCpuLocalsPerCounter.getValue(HostedOptionValues.singleton());
                    // Rounds up to a multiple of maxCPUCounters, for example 10 counters with 4
                    // CPU locals become 12.
                    return Math.toIntExact(CpuLocalCounters.align(Math.toIntExact(allocatedCounters), maxCPUCounters));
                }
            }, profilingName);
        }
        return null;
    }

    public ValueNode getThreadBase(StructuredGraph g) {
        ValueNode base;
        // Multi-threaded images derive the base from the isolate thread pointer shifted right by
        // 4, which spreads threads over CPU-local slots; single-threaded images always use base 0.
        if (SubstrateOptions.MultiThreaded.getValue()) {
            ValueNode localIsolateThread = g.addOrUniqueWithInputs(ReadReservedRegister.createReadIsolateThreadNode(g));
            ValueNode shiftIsolate = g.addOrUniqueWithInputs(ConstantNode.forInt(shiftAmount));
            base = g.addOrUniqueWithInputs(RightShiftNode.create(localIsolateThread, shiftIsolate, NodeView.DEFAULT));
        } else {
            base = g.addOrUniqueWithInputs(ConstantNode.forLong(0L));
        }
        return base;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Bump allocation: the key gets the current count as its offset, and its branches follow it.
     * Allocating the same key again moves its offset and leaks the old slots. The third argument
     * is ignored.
     */
    @Override
    public void allocateCounters(T key, int branches, int unused) {
        int currCounters = allocatedCounters;
        allocatedCounters += branches;
        keyToOffset.put(key, currCounters);
    }

    @Override
    public long getRemainingBytes(int sizeOfCpuCounters) {
        // For example, capacity 100, 40 allocated and 4 CPU counters give 60 * 4 * 64 = 15360.
        // Long.SIZE is in bits, so this value is scaled by 64.
        return ((capacity - allocatedCounters) * sizeOfCpuCounters) * Long.SIZE;
    }

    /**
     * Resolves the address of an allocated counter. The counters from a CFG profiling needs all to
     * be allocated at once. There is no dynamic allocation.
     *
     * Be aware that the counters are padded and aligned by total CPUCounters.
     *
     * @param graph the graph to insert the counter.
     * @param key a key that resolves to an offset of the memory.
     * @param cpuCounters the number of cpuCounters used.
     * @return an {@link OffsetAddressNode} node that represents the address of the related counters at a specific offset.
     */
    @Override
    public ValueNode getCounterAddress(StructuredGraph graph, T key, int cpuCounters) {
        if (!keyToOffset.containsKey(key)) {
            throw new IllegalStateException("No counters have been allocated for the given key");
        }
        // An absent key has already thrown an exception above, so this unboxing never sees null.
        long offset = keyToOffset.get(key);

        CGlobalData<?> countersCGlobals = PgoInstrumentationSupport.instance().getPathProfilingCounters();
        // Register the data to extract the information on how we should access it in the graph.
        CGlobalDataInfo dataInfo = CGlobalDataFeature.singleton().registerAsAccessedOrGet(countersCGlobals);
        // This shouldn't be null.
        assert dataInfo != null : "The info should be set for the profiles.";
        // Insert the related CGlobalData to the graph
        CGlobalDataLoadAddressNode data = graph.unique(new CGlobalDataLoadAddressNode(dataInfo));
        // Compute the counters offset
        ValueNode interleaveOffset = graph.addOrUniqueWithInputs(ConstantNode.forLong(offset * cpuCounters));
        return graph.addOrUnique(new OffsetAddressNode(data, interleaveOffset));
    }

    /**
     * Counters are accessed as off-heap memory.
     */
    @Override
    public LocationIdentity getLocationIdentity() {
        return NamedLocationIdentity.OFF_HEAP_LOCATION;
    }

    @Override
    public long readCounter(T key, int offset, int index, int cpuCounters) {
        CGlobalData<?> countersCGlobals = PgoInstrumentationSupport.instance().getPathProfilingCounters();
        /* The counter inside the promised allocated space. */
        int counterOffset = keyToOffset.get(key);
        /* Offset with the index, the counter offset inside the assigned one and the offset to have access to the correct CPUCounter. */
        int readByteOffset = counterOffset(counterOffset + offset, index, cpuCounters);
        CLongPointer pointer = (CLongPointer) countersCGlobals.get();
        return pointer.read(readByteOffset / Long.BYTES);
    }

    /**
     * Computed in bits, then converted to bytes. For example, offset 3, index 1 and 4 CPU counters
     * give (3*4*64 + 64) / 8 = 104 bytes, which is slot 13 of 8 bytes each. The int can overflow
     * for large offsets.
     */
    private static int counterOffset(int offset, int index, int cpuCounters) {
        int buckets = offset * cpuCounters * Long.SIZE;
        int index1 = index * Long.SIZE;
        int index2 = buckets + index1;
        int byteOffset = index2 / Byte.SIZE;
        return byteOffset;
    }

    @Override
    public void clear() {
    }

    @Override
    public long getAllocatedCounters(int cpuCounters) {
        // The cpuCounters argument is ignored, so this is the logical count without interleaving.
        return allocatedCounters;
    }
}
