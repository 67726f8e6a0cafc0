/*
 * Reserves a contiguous range of path counters for each key and builds the graph nodes and reads
 * that reach them in a global off-heap data block. Each call to the add method reserves count
 * slots starting at the running total and records that start for the key, so a key must be added
 * before the address or read method is used for it. getCounterData sizes the block from the final
 * total, and the per-thread base folds the isolate thread pointer into addresses when
 * multithreaded.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.phases.pathspec.DefaultPathProfilingPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.graal.nodes.ReadReservedRegister;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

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

public class CounterAllocator<T> implements com.oracle.graal.phases.pathspec.collection.d<T> {

    private static final String GLOBAL_DATA_NAME = "path-profiling";
    // shift applied to the isolate thread pointer
    private static final int CACHE_LINE_SHIFT = 4;

    /**
     * Running total of reserved slots; it is both the next key's start offset and the count used
     * to size the data block.
     */
    private int allocatedCounters = 0;
    /**
     * Start offset of each key's range; adding a key again replaces its start but still advances
     * the total.
     */
    private final EconomicMap<T, Integer> keyToOffset;
    private final int maxCounters;

    public CounterAllocator(int maxCounters) {
        this.keyToOffset = EconomicMap.create();
        this.maxCounters = maxCounters;
    }

    /**
     * Returns null when path profiling is off; otherwise the size lambda runs only when
     * CGlobalDataFactory invokes it, so it reads the total at that later point rather than at this
     * call.
     */
    public CGlobalData<CLongPointer> getCounterData() {
        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            return CGlobalDataFactory.createBytes(() -> {
                int maxCounters = DefaultPathProfilingPhase.d.rR.getValue(HostedOptionValues.singleton());
                assert allocatedCounters <= maxCounters : "More counters were allocated than allowed.";

                int cacheLineShift = com.oracle.graal.phases.pathspec.collection.f.a.tf.getValue(HostedOptionValues.singleton());

                return Math.toIntExact(com.oracle.graal.phases.pathspec.collection.f.a(Math.toIntExact(allocatedCounters), cacheLineShift));
            }, GLOBAL_DATA_NAME);
        }
        return null;
    }

    @Override
    public ValueNode s(StructuredGraph g) {
        // With several threads the isolate thread pointer shifted right by 4 gives a per-thread
        // value; single-threaded images use a constant 0.
        if (SubstrateOptions.MultiThreaded.getValue()) {
            ValueNode threadNode = g.addOrUniqueWithInputs(ReadReservedRegister.createReadIsolateThreadNode(g));
            ValueNode shiftConstant = g.addOrUniqueWithInputs(ConstantNode.forInt(CACHE_LINE_SHIFT));
            return g.addOrUniqueWithInputs(RightShiftNode.create(threadNode, shiftConstant, NodeView.DEFAULT));
        } else {
            return g.addOrUniqueWithInputs(ConstantNode.forLong(0));
        }
    }

    @Override
    public boolean ez() {
        return true;
    }

    @Override
    public void a(T key, int count, int nodeId) {
        // Example: with 10 slots taken, adding a key with count 4 records offset 10 and moves the
        // total to 14.
        int offset = allocatedCounters;
        allocatedCounters += count;
        keyToOffset.put(key, offset);
    }

    @Override
    public long g(int nodeId) {
        // The cast makes the multiplication long, so 1000000 free slots times nodeId 100 times 64
        // (6.4e9) does not wrap as int arithmetic would.
        return (long) (maxCounters - allocatedCounters) * nodeId * 64L;
    }

    @Override
    public ValueNode a(StructuredGraph g, T key, int nodeId) {
        // A key with no reserved range is reported as IllegalStateException instead of failing
        // when the missing Integer is unboxed below.
        if (!keyToOffset.containsKey(key)) {
            throw new IllegalStateException("No counters have been allocated for the given key");
        }
        long offset = keyToOffset.get(key);
        CGlobalData<CLongPointer> globalData = ProfilingInstrumentationProfile.instance().data().pathCounters();
        CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(globalData);
        assert (info != null) : "The info should be set for the profiles.";
        // unique may hand back an equal node already in the graph, hence the cast of its result.
        CGlobalDataLoadAddressNode globalBase = (CGlobalDataLoadAddressNode) g.unique(new CGlobalDataLoadAddressNode(info));
        // The offset is the key's base offset plus nodeId, matching the read path.
        ValueNode offsetNode = g.addOrUniqueWithInputs(ConstantNode.forLong(offset + nodeId));
        return g.addOrUnique(new OffsetAddressNode(globalBase, offsetNode));
    }

    @Override
    public LocationIdentity eA() {
        return NamedLocationIdentity.OFF_HEAP_LOCATION;
    }

    @Override
    public long a(T key, int nodeId, int pathId, int numberOfPaths) {
        CGlobalData<CLongPointer> counters = ProfilingInstrumentationProfile.instance().data().pathCounters();
        // The key must have been added, otherwise unboxing the missing offset throws
        // NullPointerException.
        int offset = computeOffset(keyToOffset.get(key) + nodeId, pathId, numberOfPaths);
        return counters.get().read(offset);
    }

    private static int computeOffset(int nodeId, int pathId, int numberOfPaths) {
        // Example: nodeId 2, numberOfPaths 3, pathId 1 gives 7 slots of 64 bytes, that is 448
        // bytes, and index 56 in the 8-byte longs that read uses.
        int cacheLines = nodeId * numberOfPaths + pathId; // each counter slot spans 64 bytes
        int bytes = cacheLines * 64;
        return bytes / 8;
    }

    @Override
    public long h(int nodeId) {
        // Returns the whole running total; nodeId is not used.
        return allocatedCounters;
    }

    @Override
    public void eB() {
    }
}
