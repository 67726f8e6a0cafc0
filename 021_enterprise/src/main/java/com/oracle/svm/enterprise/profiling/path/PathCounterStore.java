/*
 * Lays out path-profiling counters in native memory and builds the graph nodes that address them,
 * with every counter copied slotCount times so that different slot values write different copies.
 * At build time the key-registration method hands each key a range of indices from one of two
 * running totals, regular or uninterruptible. Those totals size the CGlobalData blocks through
 * lazy suppliers, so the sizes include every key registered before the data is laid out. Compiled
 * code gets an address from the area pointer, the key's first index and a slot value, and run-time
 * reads and resetCounters use slotIndex, which follows the same block layout.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.nodes.enterprise.j;
import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.nodes.ReadReservedRegister;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import java.nio.ByteBuffer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import jdk.internal.misc.Unsafe;

import org.graalvm.collections.EconomicMap;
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
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.LocationIdentity;

/**
 * Allocates the counters used by path profiling. Every counter has slotCount copies so that it can
 * be updated concurrently.
 * <p>
 * Layout: for each block of 64 counters, slotCount consecutive copies of that block.
 */
public class PathCounterStore<T> implements com.oracle.graal.phases.pathspec.collection.d<T> {
    /**
     * Used for raw long reads and writes at computed addresses in the regular counter area.
     */
    private static final Unsafe unsafe = Unsafe.getUnsafe();
    public static class PathCounterOptions {
        // @formatter:off
    public static final HostedOptionKey<Boolean> ProfilingRDPID = new HostedOptionKey<>(false);
    // @formatter:on
    }

    /**
     * Running total of counters handed out for regular code, and so also the next free index; its
     * final value is known only once all registrations during compilation are done.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int memoryCounterCount = 0;
    /**
     * Same running total for uninterruptible code, in a separate index space that lives in its own
     * memory block.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private int uninterruptibleCounterCount = 0;
    /**
     * Resolves a key to its first counter index; the constructor picks the strategy once.
     */
    private final Function<T, Integer> counterIndexOf;

    /**
     * Registering the same key again overwrites its entry with the new range, while the earlier
     * range stays counted in the totals.
     */
    private final EconomicMap<T, Integer> counterIndices = EconomicMap.create();
    private final EconomicMap<T, Boolean> uninterruptibleFlags = EconomicMap.create();

    // number of copies (slots) of each counter
    private final int slotCount;

    /**
     * slotCount is applied as a mask (slotCount - 1), so slot values map onto copies modulo
     * slotCount only when it is a power of two.
     */
    public PathCounterStore(int slotCount, boolean uninterruptible) {
        this.slotCount = slotCount;

        if (uninterruptible) {
            // The key is the counter index itself and the maps are not consulted; the cast unboxes
            // through Integer, so any other key type fails here.
            counterIndexOf = o -> (int) o;
        } else {
            // Unregistered keys raise IllegalStateException here instead of yielding a null index.
            counterIndexOf = o -> {
                // The key map is looked up under the shared lock of the unique store.
                synchronized (com.oracle.graal.phases.pathspec.collection.f.vI) {
                    if (counterIndices.containsKey(o)) {
                        return counterIndices.get(o);
                    } else {
                        throw new IllegalStateException("No counters have been allocated for the given key");
                    }
                }
            };
        }
    }

    /**
     * The size is computed when the data is laid out, not now. For example, 100 counters with
     * slotCount 4 round up to 2 blocks, giving 2 * 64 * 4 * 8 = 4096 bytes; toIntExact throws if
     * the size exceeds an int.
     */
    public CGlobalData<CLongPointer> memoryStartData(String identifier) {
        return CGlobalDataFactory.createBytes((IntSupplier) () -> Math.toIntExact(computeByteSize(Math.toIntExact(memoryCounterCount), slotCount)), identifier);
    }

    /**
     * Same lazy sizing as memoryStartData, but for the uninterruptible total.
     */
    public CGlobalData<CLongPointer> uninterruptibleData(String identifier) {
        return CGlobalDataFactory.createBytes((IntSupplier) () -> Math
                        .toIntExact(computeByteSize(Math.toIntExact(uninterruptibleCounterCount), slotCount)), identifier);
    }

    /**
     * Eight bytes holding memoryCounterCount in the target's byte order, so the final count can be
     * read at run time as a native long.
     */
    public CGlobalData<CLongPointer> counterBytes(String identifier) {
        return CGlobalDataFactory.createBytes(
                        (Supplier<byte[]>) () -> ByteBuffer.allocate(Long.BYTES).order(ConfigurationValues.getTarget().arch.getByteOrder()).putLong(memoryCounterCount).array(), identifier);
    }

    /**
     * On AMD64 without the LLVM backend, a j node is used when the option is set to true, or when
     * it is unset and phase is true. In every other case the isolate thread pointer, or 0 without
     * multithreading, is handed with slotCount to f.a.
     */
    @Override
    public ValueNode a(StructuredGraph g, boolean phase) {
        if (Platform.includedIn(Platform.AMD64.class) && !SubstrateOptions.useLLVMBackend()) {
            boolean usePid = (phase && !PathCounterOptions.ProfilingRDPID.hasBeenSet()) ||
                            (PathCounterOptions.ProfilingRDPID.hasBeenSet() && PathCounterOptions.ProfilingRDPID.getValue());
            if (usePid) {
                return (ValueNode) g.unique(new j());
            }
        }
        ValueNode baseValue;
        if (SubstrateOptions.MultiThreaded.getValue()) {
            baseValue = (ValueNode) g.addOrUniqueWithInputs(ReadReservedRegister.createReadIsolateThreadNode(g));
        } else {
            // without multithreading there is no separation of threads
            baseValue = (ValueNode) g.addOrUniqueWithInputs(ConstantNode.forLong(0L));
        }
        return com.oracle.graal.phases.pathspec.collection.f.a(g, baseValue, slotCount);
    }

    @Override
    public boolean fe() {
        return true;
    }

    /**
     * Reserves count consecutive indices starting at the chosen area's current total and returns
     * the first. For example, with both totals at 0, registering A with 3 returns 0, and then B
     * with 5 returns 3 and leaves the total at 8.
     */
    @Override
    public int a(T key, int count, boolean uninterruptibleCode) {
        final int countBase;
        if (uninterruptibleCode) {
            countBase = uninterruptibleCounterCount;
            uninterruptibleCounterCount += count;
        } else {
            countBase = memoryCounterCount;
            memoryCounterCount += count;
        }
        counterIndices.put(key, countBase);
        uninterruptibleFlags.put(key, uninterruptibleCode);
        return countBase;
    }

    /**
     * Address of the key's first counter in the copy chosen by the slot value. Each copy of a
     * block is 64 * 8 = 512 bytes, so with slotCount 4 a slot value of 6 masks to 2 and adds 1024
     * bytes to the copy-0 address.
     */
    @Override
    public ValueNode a(StructuredGraph g, T key, ValueNode table, ValueNode thread) {
        ConstantNode startIdx = g.addOrUniqueWithInputs(ConstantNode.forLong(counterIndexOf.apply(key)));
        // The slot value selects one copy of the counter's block of 64 counters, as in slotIndex,
        // and is added to the address as a separate slot offset.
        ValueNode slotIdx = (ValueNode) g.addOrUniqueWithInputs(AndNode.create(thread, ConstantNode.forLong(slotCount - 1L), NodeView.DEFAULT));
        ValueNode slotOffset = (ValueNode) g.addOrUniqueWithInputs(MulNode.create(slotIdx, ConstantNode.forLong(64L * 8L), NodeView.DEFAULT));
        // Address of the key's first counter in copy 0 of its block.
        ValueNode singleCounterAddress = computeAddress(g, table, startIdx);
        return (ValueNode) g.addOrUniqueWithInputs(AddNode.create(singleCounterAddress, slotOffset, NodeView.DEFAULT));
    }

    /**
     * Matches slotIndex with slot 0, scaled to bytes. For counterIdx 70 and slotCount 4, (70 >> 6)
     * * 64 * 4 * 8 = 2048 and (70 & 63) * 8 = 48, so the address is table + 2096, which equals
     * slotIndex(70, 0) = 262 times 8.
     */
    private ValueNode computeAddress(StructuredGraph g, ValueNode table, ValueNode counterIdx) {
        /*
         * long idx = 64 * (counterIdx >> 6) * slotCount * 8 + (counterIdx & 63) * 8;
         */
        return (ValueNode) g.addOrUnique(AddNode.create(table,
                        g.addOrUniqueWithInputs(
                                        AddNode.create(
                                                        g.addOrUniqueWithInputs(
                                                                        // 64 * (counterIdx >> 6) *
                                                                        // slotcount * 8
                                                                        MulNode.create(g.addOrUniqueWithInputs(RightShiftNode.create(counterIdx, Integer.numberOfTrailingZeros(64),
                                                                                        NodeView.DEFAULT)),
                                                                                        ConstantNode.forLong(64L * slotCount * 8L),
                                                                                        NodeView.DEFAULT)),
                                                        g.addOrUniqueWithInputs(
                                                                        // (counterIdx & 63) * 8
                                                                        MulNode.create(
                                                                                        g.addOrUniqueWithInputs(AndNode.create(counterIdx,
                                                                                                        ConstantNode.forLong(64 - 1L),
                                                                                                        NodeView.DEFAULT)),
                                                                                        ConstantNode.forLong(8L),
                                                                                        NodeView.DEFAULT)),
                                                        NodeView.DEFAULT)),
                        NodeView.DEFAULT));
    }

    /**
     * The memory location the counter accesses are tagged with depends on whether path profiling
     * is enabled.
     */
    @Override
    public LocationIdentity ff() {
        if (ProfilingPathProfilePhase.PathProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            return NamedLocationIdentity.OFF_HEAP_LOCATION;
        } else {
            return ProfilingData.MEMORY_START_IDENTITY;
        }
    }

    /**
     * Reads counter counterNumber within the key's range from the area recorded at registration.
     * Both strategies need the key to be registered, because unboxing a missing flag throws
     * NullPointerException.
     */
    @Override
    public long a(T key, int counterNumber, int slotIdx) {
        final int baseCounter = counterIndexOf.apply(key);
        final boolean uninterruptible = uninterruptibleFlags.get(key);

        final CLongPointer counterPointer;

        if (uninterruptible) {
            counterPointer = ProfilingRuntimeProfile.instance().data().uninterruptibleCounters().get();
        } else {
            counterPointer = ProfilingRuntimeProfile.instance().data().memoryStart().get();
        }

        return readCounter(counterPointer, baseCounter + counterNumber, slotIdx, uninterruptible);
    }

    /**
     * Index in longs. For example, with counterIdx 70, slotIdx 5 and slotCount 4: block 1 gives
     * 256, slot 5 & 3 = 1 gives 64, and 70 % 64 gives 6, for a total of 326.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int slotIndex(int counterIdx, int slotIdx) {
        // copy slot for 64 counters on top of each other
        return /* block */ (counterIdx / 64) * slotCount * 64 +
                        // one block has n slots (copies) of 64 counters
                        (slotIdx & (slotCount - 1)) * 64 +
                        // offset in copy is determined by mod 64.
                        counterIdx % 64;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long readMemoryCounter(CLongPointer base, int counterIdx, int slotIdx) {
        // The pointer holds the area's start address, so it is dereferenced first and the index is
        // then scaled by 8 bytes.
        return unsafe.getLong(base.read() + slotIndex(counterIdx, slotIdx) * 8L);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void writeMemoryCounter(CLongPointer base, int counterIdx, int slotIdx, long value) {
        unsafe.putLong(base.read() + slotIndex(counterIdx, slotIdx) * 8L, value);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long readUninterruptibleCounter(CLongPointer base, int counterIdx, int slotIdx) {
        // Here the pointer is the counter area itself and is indexed directly as longs, unlike the
        // regular area, which is reached through one extra dereference.
        return base.read(slotIndex(counterIdx, slotIdx));
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void writeUninterruptibleCounter(CLongPointer base, int counterIdx, int slotIdx, long value) {
        base.write(slotIndex(counterIdx, slotIdx), value);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long readCounter(CLongPointer base, int counterIdx, int slotIdx, boolean uninterruptibleCode) {
        if (uninterruptibleCode) {
            return readUninterruptibleCounter(base, counterIdx, slotIdx);
        } else {
            return readMemoryCounter(base, counterIdx, slotIdx);
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void writeCounter(CLongPointer base, int counterIdx, int slotIdx, boolean uninterruptibleCode, long value) {
        if (uninterruptibleCode) {
            writeUninterruptibleCounter(base, counterIdx, slotIdx, value);
        } else {
            writeMemoryCounter(base, counterIdx, slotIdx, value);
        }
    }

    /**
     * Reset the counters back to zero.
     */
    public void resetCounters() {
        // Zeroes every slot of every registered counter. The area pointer is fetched again on each
        // write, and padding counters past the total in the last block are left untouched.
        ProfilingData data = ProfilingRuntimeProfile.instance().data();
        for (int i = 0; i < memoryCounterCount; ++i) {
            for (int j = 0; j < slotCount; ++j) {
                writeMemoryCounter(data.memoryStart().get(), i, j, 0);
            }
        }
        for (int i = 0; i < uninterruptibleCounterCount; ++i) {
            for (int j = 0; j < slotCount; ++j) {
                writeUninterruptibleCounter(data.uninterruptibleCounters().get(), i, j, 0);
            }
        }
    }

    /**
     * Zero counters give 0 bytes. For example, 65 counters with slotCount 2 round up to 2 blocks,
     * giving 2 * 64 * 2 * 8 = 2048 bytes; the product is taken in long so that large counts do not
     * overflow int.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static long computeByteSize(int uniqueCounterSize, int slotCount) {
        // round the number of counters up to whole blocks of 64
        int cachelineAlignment = uniqueCounterSize % 64 == 0 ? 0 : 1;
        // number of blocks of 64 counters
        int alignedBlocks = uniqueCounterSize / 64 + cachelineAlignment;
        return alignedBlocks * 64L * slotCount * 8L;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getSlotCount() {
        return slotCount;
    }

    @Override
    public void fg() {
        // no post-processing of uniqueIds required.
    }

    /**
     * Counts only regular counters, never uninterruptible ones.
     */
    @Override
    public long fh() {
        return memoryCounterCount;
    }

    /**
     * Loads the 64-bit value stored at offset 0 of the table pointer, which is the same
     * dereference that readMemoryCounter does. As a floating read anchored at the graph start, it
     * can be scheduled anywhere that no write to that location intervenes.
     */
    @Override
    public ValueNode a(StructuredGraph g, ValueNode tablePointer) {
        AddressNode address = (AddressNode) g.addOrUniqueWithInputs(new OffsetAddressNode(tablePointer, (ValueNode) g.unique(ConstantNode.forLong(0L))));
        return (ValueNode) g.unique(new FloatingReadNode(address, ProfilingData.MEMORY_START_IDENTITY, g.start(), IntegerStamp.create(64)));
    }
}
