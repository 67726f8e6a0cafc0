package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.nodes.enterprise.l;
import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.nodes.ReadReservedRegisterFloatingNode;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import java.nio.ByteBuffer;
import java.util.function.Function;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.calc.AndNode;
import jdk.graal.compiler.nodes.calc.MulNode;
import jdk.graal.compiler.nodes.calc.RightShiftNode;
import jdk.graal.compiler.nodes.memory.FloatingReadNode;
import jdk.graal.compiler.nodes.memory.ReadNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.WordBase;

/**
 * Counter memory is laid out in groups of 64 counters. Each group holds slotCount rows of 64
 * longs, so one counter's slots sit 64 longs apart.
 */
public class ProfilingCounters<T> implements com.oracle.graal.phases.pathspec.collection.d<T> {

    public static class RdpidOptions {
        public static final HostedOptionKey<Boolean> ProfilingRDPID = com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions.ProfilingRDPID;
    }

    /**
     * The amount of counters allocated in the counter area.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.CompileQueueFinished.class) private int allocatedCounters = 0;

    /**
     * The slot count per counter i.e. the number of slots allocated for each counter.
     */
    private final int slotCount;

    /**
     * The translation function that maps a key of type {@link T} to an index.
     */
    private final Function<T, Integer> indexFunction;

    /**
     * Stores the index to which a key has been allocated. The direct index function has no access
     * to it.
     */
    private final EconomicMap<T, Integer> indexMap = EconomicMap.create();

    /**
     * Constructs the counters. If {@code noKeys} is set, the keys are used directly as indices.
     *
     * @param slotCount The number of slots for each counter.
     */
    public ProfilingCounters(int slotCount, boolean noKeys) {
        this.slotCount = slotCount;

        if (noKeys) {
            // Keys are cast directly to Integer, so T must be Integer when noKeys is set.
            indexFunction = key -> (Integer) key;
        } else {
            indexFunction = key -> {
                // Lookups take the same global lock that guards allocation in the shared path
                // collection. A key that was never allocated throws instead of returning null.
                synchronized (com.oracle.graal.phases.pathspec.collection.f.vy) {
                    if (!indexMap.containsKey(key)) {
                        throw new IllegalStateException("No counters have been allocated for the given key");
                    }
                    return indexMap.get(key);
                }
            };
        }
    }

    /**
     * Creates a byte array symbol containing the required size of the counters in bytes.
     *
     * @param symbolName The name of the byte array symbol.
     * @return A new {@link CGlobalData} symbol holding the size of the counter region.
     */
    public CGlobalData<CLongPointer> createDataSymbol(String symbolName) {
        // The symbol holds the byte size from jq() as one long in target byte order. jq() asserts
        // that counters have already been allocated.
        return CGlobalDataFactory.createBytes(() -> ByteBuffer.allocate(Long.BYTES).order(ConfigurationValues.getTarget().arch.getByteOrder()).putLong(jq()).array(), symbolName);
    }

    /**
     * Create the index computation node used for counter lookup. On AMD64 without the LLVM
     * backend, RDTSCP or RDPID is used for entry points unless {@code ProfilingRDPID} has been set,
     * and for all methods if {@code ProfilingRDPID} is enabled. Otherwise the index is computed
     * from the thread register.
     */
    public ValueNode createIndexNode(StructuredGraph graph, boolean isEntryPoint) {
        if (Platform.includedIn(Platform.AMD64.class) && !SubstrateOptions.useLLVMBackend()) {
            // If ProfilingRDPID is set, its value alone decides, even for entry points. If it is
            // unset, only entry points use the instruction node.
            if ((isEntryPoint && !RdpidOptions.ProfilingRDPID.hasBeenSet()) || (RdpidOptions.ProfilingRDPID.hasBeenSet() && RdpidOptions.ProfilingRDPID.getValue())) {
                // Use RDTSCP or RDPID
                return graph.unique(new l());
            }
        }

        // The fallback derives the slot index from the thread register and slotCount.
        return com.oracle.graal.phases.pathspec.collection.f.a(graph, graph.unique(new ReadReservedRegisterFloatingNode(ReservedRegisters.singleton().getThreadRegister())), slotCount);
    }

    @Override
    public boolean fi() {
        return true;
    }

    /**
     * Allocates counters for the specified key and returns the index of the first allocated
     * counter.
     *
     * @param key The type of counter.
     * @param toAllocate The number of counters for this specified type.
     */
    @Override
    public int a(T key, int toAllocate) {
        // Indices are handed out consecutively and never reused. Allocating the same key again
        // moves its map entry to the new block, but the old block is not freed.
        int firstIndex = allocatedCounters;
        allocatedCounters += toAllocate;
        indexMap.put(key, firstIndex);
        return firstIndex;
    }

    /**
     * Computes the runtime index into the counter region of memory. The key here is identical to
     * the one used in {@link ProfilingCounters#a(Object, int)}.
     */
    @Override
    public ValueNode a(StructuredGraph graph, T key, ValueNode index, ValueNode indexComputationNode) {
        // The first counter index of the key is turned into a byte offset below, and the slot
        // computed at run time picks one of its slotCount rows of 64 counters, as in counterIndex.
        ConstantNode constKey = graph.addOrUniqueWithInputs(ConstantNode.forLong(indexFunction.apply(key)));
        ValueNode slot = graph.addOrUniqueWithInputs(AndNode.create(indexComputationNode, ConstantNode.forLong(slotCount - 1L), NodeView.DEFAULT));
        ValueNode slotOffset = graph.addOrUniqueWithInputs(MulNode.create(slot, ConstantNode.forLong(64L * Long.BYTES), NodeView.DEFAULT));
        return graph.addOrUniqueWithInputs(AddNode.create(addIndexOffset(graph, index, constKey), slotOffset, NodeView.DEFAULT));
    }

    /**
     * The result is index + (base >> 6) * 64*slotCount*8 + (base & 63) * 8, which is the same
     * layout as counterIndex. For example, base 70 with slotCount 4 gives 1*2048 + 6*8 = 2096
     * bytes.
     */
    private ValueNode addIndexOffset(StructuredGraph graph, ValueNode index, ValueNode indexBase) {
        return graph.addOrUnique(AddNode.create(index,
                        graph.addOrUniqueWithInputs(AddNode.create(
                                        graph.addOrUniqueWithInputs(MulNode.create(
                                                        graph.addOrUniqueWithInputs(RightShiftNode.create(indexBase, Integer.numberOfTrailingZeros(64),
                                                                        NodeView.DEFAULT)),
                                                        ConstantNode.forLong(64L * slotCount * Long.BYTES), NodeView.DEFAULT)),
                                        graph.addOrUniqueWithInputs(MulNode.create(
                                                        graph.addOrUniqueWithInputs(AndNode.create(indexBase, ConstantNode.forLong(63L), NodeView.DEFAULT)),
                                                        ConstantNode.forLong(Long.BYTES), NodeView.DEFAULT)),
                                        NodeView.DEFAULT)),
                        NodeView.DEFAULT));
    }

    @Override
    public LocationIdentity fj() {
        return ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue() ? NamedLocationIdentity.OFF_HEAP_LOCATION : ProfilingDataCounterStore.PROFILING_LOCATION;
    }

    /**
     * Returns the counter value for counters with the specified key, the specified offset and the
     * specified slot.
     */
    @Override
    public long a(T key, int index, int slot) {
        // The index is relative to the key's first counter.
        int absoluteIndex = indexFunction.apply(key);
        return readCounter((CLongPointer) getMemoryStart(), absoluteIndex + index, slot);
    }

    /**
     * Returns the actual counter index into counter memory.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int counterIndex(int index, int slot) {
        // The expression slot & slotCount - 1 parses as slot & (slotCount - 1), so slotCount must
        // be a power of two for slots to wrap. For example, with slotCount 4, index 70 and slot 2:
        // 1*256 + 2*64 + 6 = 390.
        return index / 64 * slotCount * 64 + (slot & slotCount - 1) * 64 + (index % 64);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long readCounter(CLongPointer memoryStart, int index, int slot) {
        return memoryStart.read(counterIndex(index, slot));
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void writeCounter(CLongPointer memoryStart, int index, int slot, long value) {
        memoryStart.write(counterIndex(index, slot), value);
    }

    /**
     * Resets all counters to zero.
     */
    @Override
    public void iH() {
        // This refetches the memory start for every write, and only allocated counters are
        // cleared, not the padding at the end of the last group.
        for (int i = 0; i < allocatedCounters; i++) {
            for (int t = 0; t < slotCount; t++) {
                writeCounter((CLongPointer) getMemoryStart(), i, t, 0);
            }
        }
    }

    @Override
    public long jq() {
        assert allocatedCounters > 0 : "Must first allocate counters";
        assert slotCount > 0;
        // The count is rounded up to whole groups of 64. For example, 70 counters with slotCount 4
        // give 2*64*4*8 = 4096 bytes.
        int rem = (allocatedCounters % 64) == 0 ? 0 : 1;
        return (allocatedCounters / 64 + rem) * 64L * slotCount * Long.BYTES;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @SuppressWarnings("unchecked")
    public <E extends WordBase> E getMemoryStart() {
        // Reads through two levels of indirection, so the counter region can be replaced at
        // runtime without recompiling.
        return (E) ((WordPointer) ProfilingRuntimeProfile.instance().data().getPointerToPointerToMemoryStart().get()).read();
    }

    @Override
    public void fk() {
    }

    /*
     * Returns the number of allocated counters.
     */
    @Override
    public long fl() {
        return this.allocatedCounters;
    }

    @Override
    public ValueNode a(StructuredGraph graph, ValueNode resolvedIndex) {
        AddressNode address = graph.addOrUniqueWithInputs(OffsetAddressNode.create(resolvedIndex));
        // Entry points use a fixed read, all other methods a floating read
        if (ProfilingSupport.isEntryPointMethod(graph.method())) {
            return graph.addOrUniqueWithInputs(new ReadNode(
                            address,
                            ProfilingDataCounterStore.PROFILING_LOCATION,
                            IntegerStamp.create(Long.BYTES * 8),
                            BarrierType.NONE,
                            MemoryOrderMode.PLAIN));
        } else {
            return graph.addOrUniqueWithInputs(new FloatingReadNode(
                            address,
                            ProfilingDataCounterStore.PROFILING_LOCATION,
                            graph.start(),
                            IntegerStamp.create(Long.BYTES * 8)));
        }
    }

}
