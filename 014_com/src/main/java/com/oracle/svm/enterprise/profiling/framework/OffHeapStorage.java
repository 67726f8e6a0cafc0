/*
 * Lays out and accesses the native memory that holds profiling counters outside the Java heap. At
 * build time it reserves counter components and publishes C global symbols for the base-address
 * word, the two region sizes and an allocation-failure message. At run time it turns a (strip,
 * counter, byte offset) triple into a byte offset from the base. Striped counters sit at
 * nonnegative offsets above the base, in groups of 64 components repeated once per strip, and
 * non-striped counters sit at negative offsets below it. Reservations only grow two atomic totals,
 * and the sizes and message are computed from those totals when their suppliers run, so
 * reservations made later are not reflected.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.nodes.enterprise.ProcIdNode;
import com.oracle.graal.phases.pathspec.collection.CpuLocalCounterArray;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.graal.nodes.ReadReservedRegisterFloatingNode;
import com.oracle.svm.core.util.ByteFormattingUtil;
import com.oracle.svm.guest.staging.c.CGlobalData;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.impl.Word;

/**
 * This class holds the memory block containing profiling data for the off-heap profiling mode.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public final class OffHeapStorage extends InstrumentationData.Storage {

    /**
     * 32-bit multiplicative Knuth's constant (floor(2^32 / phi)). The mapping between threads and
     * strips is a multiplication by this constant followed by a right shift.
     */
    private static final long KNUTH_MULTIPLIER = 2654435769L;

    /**
     * The length of a strip group is 64 components.
     */
    private static final int COUNTER_COMPONENTS_PER_STRIP_GROUP = 64;
    /**
     * Evaluates to 6; it is used as a shift amount wherever a component index is split into a
     * strip group and a position inside the group.
     */
    private static final int COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 = CodeUtil.log2(COUNTER_COMPONENTS_PER_STRIP_GROUP);

    /**
     * The trailing NUL lets native code print the text as a C string; the %s is filled with the
     * human-readable total counter size.
     */
    private static final String COUNTERS_ALLOCATION_FAILED_MESSAGE = "Failed to allocate the memory the size of %s needed for the profiling run." +
                    " Try reducing the current value of " + CpuLocalCounterArray.Options.LocalsPerCounter.getName() + " and compile the program again." + '\0';

    /**
     * Both reservation totals start here, so the first reserved block of either kind begins at
     * component 0.
     */
    private static final int NUMBER_OF_COUNTER_COMPONENTS_INITIAL_VALUE = 0;

    /**
     * The symbol name of the c-variable that points to the whole memory region where all the
     * profiling counters reside.
     */
    private static final String PROFILING_MEMORY_BASE_C_DATA_SYMBOL = "native-image-profiling-memory-base";

    /**
     * The symbol holds one 8-byte value: the size in bytes of the region above the base that holds
     * the striped counters.
     */
    private static final String STRIPED_COUNTER_MEMORY_SIZE_C_DATA_SYMBOL = "native-image-profiling-striped-counters-memory-size";

    /**
     * The symbol holds one 8-byte value: the size in bytes of the region below the base that holds
     * the non-striped counters.
     */
    private static final String NON_STRIPED_COUNTER_MEMORY_SIZE_C_DATA_SYMBOL = "native-image-profiling-non-striped-counters-memory-size";

    /**
     * Number of strips that are allocated per counter. Using 1 strip means that there is only one
     * counter per one allocated word and there is high contention on the increments, using more
     * than one strip tend to reduce this contention.
     */
    private final int stripsPerCounter;

    /**
     * The base 2 logarithm of the number of strips per counter.
     */
    private final int stripsPerCounterLog2;

    /**
     * Word size of the counters.
     */
    private final InstrumentationData.CounterWordSize counterWordSize;

    /**
     * The c-symbol for variable managing access to the profiling memory.
     */
    private final CGlobalData<Pointer> profilingMemoryBase;

    /**
     * The size of the profiling striped counter memory, stored as a c-symbol whose contents are
     * computed from the reserved striped components.
     */
    private final CGlobalData<CLongPointer> stripedProfilingCountersMemorySize;

    /**
     * The size of the profiling non-striped counter memory, stored as a c-symbol whose contents are
     * computed from the reserved non-striped components.
     */
    private final CGlobalData<CLongPointer> nonStripedProfilingCountersMemorySize;

    /**
     * The message that will be presented to the user when allocating the profiling memory fails.
     */
    private final CGlobalData<CCharPointer> allocationFailedErrorMessage;

    /**
     * The current number of reserved components of the counters using the strips. This value
     * determines the length of each strip.
     */
    private final AtomicInteger totalNumberOfReservedStripedCounterComponents = new AtomicInteger(NUMBER_OF_COUNTER_COMPONENTS_INITIAL_VALUE);

    /**
     * The current number of reserved components for non-striped counters. Initially zero and
     * incremented as new components are reserved (see
     * {@link #reserveNonStripedUniqueCounterIDSlots}).
     */
    private final AtomicInteger totalNumberOfReservedNonStripedCounterComponents = new AtomicInteger(NUMBER_OF_COUNTER_COMPONENTS_INITIAL_VALUE);

    /**
     * Sentinel for activeReservationID. Real reservation ids are reservation totals, which are
     * never negative, so they cannot collide with it.
     */
    private static final int NO_RESERVATION_ID = -1;

    /**
     * Currently reserved counterID (not yet committed). Initially set to {@link #NO_RESERVATION_ID}
     * to indicate "no reservation in progress".
     */
    private int activeReservationID = NO_RESERVATION_ID;

    /**
     * Whether the strip ID is obtained with the RDPID instruction instead of from the current
     * isolate thread.
     */
    private final boolean useRDPID;

    /**
     * Constructs a {@link OffHeapStorage} using the given values.
     *
     * @param useRDPID enables using RDPID instruction to obtain the raw thread id
     * @param stripsPerCounter number of strips assigned to each counter
     * @param counterWordSize word size of the counters.
     */
    public OffHeapStorage(boolean useRDPID, int stripsPerCounter, InstrumentationData.CounterWordSize counterWordSize) {
        // stripsPerCounter is used as a bit mask (stripsPerCounter - 1) in stripID, so it only
        // covers every strip when it is a power of two.
        this.stripsPerCounter = stripsPerCounter;
        // The logarithm is computed once here and reused by the hot offset and strip-id arithmetic
        // in place of multiplications.
        this.stripsPerCounterLog2 = CodeUtil.log2(this.stripsPerCounter);
        this.counterWordSize = counterWordSize;
        this.useRDPID = useRDPID;

        // The symbol is a single word that holds the address of the counter memory, not the
        // counters themselves; profilingMemoryBase() dereferences it at run time.
        this.profilingMemoryBase = CGlobalDataFactory.createWord(PROFILING_MEMORY_BASE_C_DATA_SYMBOL);
        // Both size symbols get lambdas bound to this instance, so their contents reflect the
        // reservation totals when the image data is produced, not the zero totals present now.
        this.nonStripedProfilingCountersMemorySize = initializeNonStripedProfilingCountersMemorySize();
        this.stripedProfilingCountersMemorySize = initializeStripedProfilingCountersMemorySize();
        // The message is built by a supplier, so the size it reports is computed from the totals
        // when the supplier is invoked.
        this.allocationFailedErrorMessage = CGlobalDataFactory.createBytes(getAllocationFailedErrorMessageSupplier());
    }

    /**
     * Wires the non-striped size computation to its symbol name.
     */
    private CGlobalData<CLongPointer> initializeNonStripedProfilingCountersMemorySize() {
        return getProfilingCountersSizeGLobalData(this::computeNonStripedCountersMemorySize, NON_STRIPED_COUNTER_MEMORY_SIZE_C_DATA_SYMBOL);
    }

    /**
     * Wires the striped size computation to its symbol name.
     */
    private CGlobalData<CLongPointer> initializeStripedProfilingCountersMemorySize() {
        return getProfilingCountersSizeGLobalData(this::computeStripedCountersMemorySize, STRIPED_COUNTER_MEMORY_SIZE_C_DATA_SYMBOL);
    }

    /**
     * The byte count is fixed at Long.BYTES, while the value itself is deferred until the supplier
     * runs.
     */
    private static CGlobalData<CLongPointer> getProfilingCountersSizeGLobalData(LongSupplier memorySizeSupplier, String symbolName) {
        final int memorySizeLocationByteCount = Long.BYTES;
        // The long is written in the target architecture's byte order so that native code reading
        // the 8 bytes as a C long sees the intended value.
        return CGlobalDataFactory.deferredBytes(() -> memorySizeLocationByteCount,
                        () -> ByteBuffer.allocate(memorySizeLocationByteCount).order(SubstrateTarget.getArchitecture().getByteOrder()).putLong(memorySizeSupplier.getAsLong()).array(), symbolName);
    }

    /**
     * Provides a supplier used to generate the error message printed during allocation failures of
     * the off-heap hierarchy.
     *
     * See {@link #allocationFailedErrorMessage} for details.
     */
    private Supplier<byte[]> getAllocationFailedErrorMessageSupplier() {
        // The text is formatted, then encoded as US-ASCII so each character is one byte; the
        // embedded NUL from the constant terminates it.
        return () -> String.format(COUNTERS_ALLOCATION_FAILED_MESSAGE, ByteFormattingUtil.bytesToHuman(computeCountersMemorySize())).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Reads the 64-bit striped slot located by stripedByteOffsetFromProfilingMemoryBase. The
     * offset is passed as unsigned because striped slots always lie at or above the base.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected long readLong(long stripID, int counterID, int byteOffset) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        return profilingMemoryBasePtr.readLong(Word.unsigned(stripedByteOffsetFromProfilingMemoryBase), InstrumentationData.PROFILING_LOCATION);
    }

    /**
     * Loads the base address stored in the profilingMemoryBase symbol. It goes through singleton()
     * because it is static, so every accessor in this class uses the image's single storage
     * instance.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer profilingMemoryBase() {
        Pointer memory = singleton().profilingMemoryBase.get();
        // The symbol's contents are read as a raw long and reinterpreted as an address. A zero
        // result means the counter memory was never stored in the symbol.
        return (Pointer) Word.pointer(memory.readLong(0, InstrumentationData.PROFILING_LOCATION));
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected void sideEffectFreeWriteLong(long stripID, int counterID, int byteOffset, long value) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        InstrumentationData.SideEffectFreeWrite64Bit.write(profilingMemoryBasePtr.rawValue() + stripedByteOffsetFromProfilingMemoryBase, value);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected boolean sideEffectFreeCasLong(long stripID, int counterID, int byteOffset, long expectedValue, long newValue) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        return InstrumentationData.SideEffectFreeCas64Bit.casLong(profilingMemoryBasePtr.rawValue() + stripedByteOffsetFromProfilingMemoryBase, expectedValue, newValue);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected short readShort(long stripID, int counterID, int byteOffset) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        return profilingMemoryBasePtr.readShort(Word.signed(stripedByteOffsetFromProfilingMemoryBase), InstrumentationData.PROFILING_LOCATION);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected int readInt(long stripID, int counterID, int byteOffset) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        return profilingMemoryBasePtr.readInt(Word.signed(stripedByteOffsetFromProfilingMemoryBase), InstrumentationData.PROFILING_LOCATION);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected boolean casInt(long stripID, int counterID, int byteOffset, int expectedValue, int newValue) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        return InstrumentationData.LogicCompareAndSwapInt.casInt(profilingMemoryBasePtr.rawValue() + stripedByteOffsetFromProfilingMemoryBase, expectedValue, newValue);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected void sideEffectFreeWriteInt(long stripID, int counterID, int byteOffset, int value) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        InstrumentationData.SideEffectFreeWrite32Bit.write(profilingMemoryBasePtr.rawValue() + stripedByteOffsetFromProfilingMemoryBase, value);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected void sideEffectFreeWriteShort(long stripID, int counterID, int byteOffset, short value) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long stripedByteOffsetFromProfilingMemoryBase = stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        InstrumentationData.SideEffectFreeWrite16Bit.write(profilingMemoryBasePtr.rawValue() + stripedByteOffsetFromProfilingMemoryBase, value);
    }

    /**
     * Zeroes both regions, bounded by the current reservation totals rather than the allocated
     * sizes.
     */
    @Override
    protected void reset() {
        resetStriped();
        resetNonStriped();
    }

    /**
     * Resets elements of all striped counters.
     */
    private void resetStriped() {
        // The total is read once, so components reserved while the loop runs are not cleared by
        // it.
        final int totalNumberOfReservedComponents = totalNumberOfReservedStripedCounterComponents.get();
        // Each reserved component index is cleared in every strip, using the component index as
        // the counter id and byte offset 0. With 2 strips and 3 components that is 6 writes.
        for (int stripID = 0; stripID < stripsPerCounter(); stripID++) {
            for (int component = 0; component < totalNumberOfReservedComponents; component++) {
                // The store width must match counterWordSize, or a 64-bit store on 32-bit counters
                // would also clear the neighbouring component.
                if (counterWordSize == InstrumentationData.CounterWordSize.Bits64) {
                    sideEffectFreeWriteLong(stripID, component, 0, 0);
                }
                if (counterWordSize == InstrumentationData.CounterWordSize.Bits32) {
                    sideEffectFreeWriteInt(stripID, component, 0, 0);
                }
            }
        }
    }

    /**
     * Resets elements of all non-striped counters.
     */
    private void resetNonStriped() {
        // Non-striped components have one slot each, so one pass over the total clears them all.
        int totalNumberOfReservedComponents = totalNumberOfReservedNonStripedCounterComponents.get();
        for (int component = 0; component < totalNumberOfReservedComponents; component++) {
            if (counterWordSize == InstrumentationData.CounterWordSize.Bits64) {
                sideEffectFreeWriteNonStripedLong(component, 0, 0);
            }
            if (counterWordSize == InstrumentationData.CounterWordSize.Bits32) {
                sideEffectFreeWriteNonStripedInt(component, 0, 0);
            }
        }
    }

    /**
     * Atomically claims componentCount consecutive components and returns the index of the first
     * one. Example: with a total of 10 and componentCount 3, it returns 10 and the total becomes
     * 13. A count of 0 returns the current total without reserving anything.
     */
    private static int reserveUniqueCounterIDSlots(int componentCount, AtomicInteger totalNumberOfReservedCounterComponents) {
        // A negative count would shrink the total and hand out overlapping slots, so it is
        // rejected before the loop.
        if (componentCount < 0) {
            GraalError.shouldNotReachHere("Number of components per counter cannot be negative.");
        }
        // Optimistic loop: if another thread changes the total between get and compareAndSet, the
        // CAS fails and the loop retries with the new value, so concurrent callers always receive
        // disjoint ranges.
        while (true) {
            int value = totalNumberOfReservedCounterComponents.get();
            try {
                // addExact raises ArithmeticException when the total would exceed
                // Integer.MAX_VALUE; that is reported as an error instead of letting the total
                // wrap to a negative value.
                int newValue = Math.addExact(value, componentCount);
                if (totalNumberOfReservedCounterComponents.compareAndSet(value, newValue)) {
                    return value;
                }
            } catch (ArithmeticException e) {
                GraalError.shouldNotReachHere(e, "Exceeded maximum number of instrumentation counters.");
            }
        }
    }

    /**
     * Striped reservations need no coordination with the provisional-reservation protocol, so they
     * go straight to the shared helper.
     */
    @Override
    public int reserveStripedUniqueCounterIDSlots(int componentCount) {
        return reserveUniqueCounterIDSlots(componentCount, totalNumberOfReservedStripedCounterComponents);
    }

    /**
     * Refused while a provisional reservation is open, so the block later committed for that
     * reservation still starts at the id it was given.
     */
    @Override
    public int reserveNonStripedUniqueCounterIDSlots(int componentCount) {
        VMError.guarantee(!hasActiveReservation(), "Cannot reserve counter ID slots with an active reservation");
        return reserveUniqueCounterIDSlots(componentCount, totalNumberOfReservedNonStripedCounterComponents);
    }

    /**
     * Snapshot of the striped total, which also bounds the valid striped counter ids.
     */
    public int getTotalNumberOfReservedStripedCounterComponents() {
        return totalNumberOfReservedStripedCounterComponents.get();
    }

    /**
     * Snapshot of the non-striped total, which also bounds the valid non-striped counter ids.
     */
    public int getTotalNumberOfReservedNonStripedCounterComponents() {
        return totalNumberOfReservedNonStripedCounterComponents.get();
    }

    @Fold
    public CGlobalData<Pointer> pointerToProfilingMemoryBase() {
        return profilingMemoryBase;
    }

    @Fold
    public CGlobalData<CLongPointer> getStripedProfilingCountersMemorySize() {
        return stripedProfilingCountersMemorySize;
    }

    @Fold
    public CGlobalData<CLongPointer> getNonStripedProfilingCountersMemorySize() {
        return nonStripedProfilingCountersMemorySize;
    }

    @Fold
    public CGlobalData<CCharPointer> getAllocationFailedErrorMessage() {
        return allocationFailedErrorMessage;
    }

    @Fold
    public static OffHeapStorage singleton() {
        return (OffHeapStorage) ImageSingletons.lookup(InstrumentationData.Storage.class);
    }

    /**
     * Maps a striped slot to a byte offset from the base. Memory is split into strip groups; each
     * group holds stripsPerCounter strips, and each strip holds 64 consecutive components. A
     * counter's components therefore sit at the same position in every strip, one strip apart.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public long stripedByteOffsetFromProfilingMemoryBase(long stripID, int counterID, int byteOffset) {
        // The word size comes from the singleton while the strip count comes from this instance;
        // with one registered storage they are the same object.
        int bytesPerCounterWordLog2 = singleton().counterWordSize().byteCountLog2();
        int stripsPerCounterLog2 = this.stripsPerCounterLog2;

        // Shifts bind looser than +, so this is (counterID * wordBytes + byteOffset) >>> (6 + log2
        // wordBytes): the linear byte index divided by the byte size of one strip.
        int stripGroupID = (counterID << bytesPerCounterWordLog2) + byteOffset >>> COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + bytesPerCounterWordLog2;

        // A strip group spans 64 components times the strip count times the word size, e.g. 64 * 4
        // * 8 = 2048 bytes for 4 strips of 64-bit counters.
        int bytesPerStripGroup = 1 << COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + stripsPerCounterLog2 + bytesPerCounterWordLog2;
        int bytesPerStrip = 1 << COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + bytesPerCounterWordLog2;

        // & binds looser than + and -, so this is the linear byte index modulo the strip's byte
        // size, i.e. the position inside one strip.
        int byteOffsetWithinStrip = (counterID << bytesPerCounterWordLog2) + byteOffset & (1 << COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + bytesPerCounterWordLog2) - 1;

        // Worked example with 64-bit counters, 4 strips, counterID 70, byteOffset 0 and stripID 1:
        // the byte index is 560, the group is 560 >>> 9 = 1, the offset inside the strip is 560 &
        // 511 = 48, and the result is 1 * 2048 + 1 * 512 + 48 = 2608. The long casts keep large
        // groups from overflowing int.
        long byteOffsetFromProfilingMemoryBase = stripGroupID * (long) bytesPerStripGroup + stripID * (long) bytesPerStrip + byteOffsetWithinStrip;

        return byteOffsetFromProfilingMemoryBase;
    }

    /**
     * Registers the base symbol as accessed, then returns a node that loads the symbol's own
     * address; compiled code still has to read the base pointer out of that word.
     */
    @Fold
    public FloatingNode profilingMemoryBaseNode() {
        CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(profilingMemoryBase);
        assert info != null : "The info should be set for the profiles.";
        return new CGlobalDataLoadAddressNode(info);
    }

    /**
     * Marks the base symbol and both size symbols as accessed so they are emitted even when no
     * compiled code references them; the error-message symbol is not registered here.
     */
    public void registerSymbolsAsReachable() {
        final CGlobalDataFeature cGlobalData = CGlobalDataFeature.singleton();
        cGlobalData.registerAsAccessedOrGet(profilingMemoryBase);
        cGlobalData.registerAsAccessedOrGet(stripedProfilingCountersMemorySize);
        cGlobalData.registerAsAccessedOrGet(nonStripedProfilingCountersMemorySize);
    }

    /**
     * Sum of both regions; this is the figure shown in the allocation-failure message.
     */
    @Override
    protected long computeCountersMemorySize() {
        return computeStripedCountersMemorySize() + computeNonStripedCountersMemorySize();
    }

    /**
     * Sizes the striped region in whole strip groups.
     */
    private long computeStripedCountersMemorySize() {
        int requiredCounterWords = this.totalNumberOfReservedStripedCounterComponents.get();
        // Integer division plus one always adds a group: 100 components give 2 groups, and exactly
        // 64 components also give 2. With zero components, one group is still sized.
        int requiredStripGroupCount = (requiredCounterWords / COUNTER_COMPONENTS_PER_STRIP_GROUP) + 1;
        // The long cast keeps the product from overflowing int. Example: 2 groups * 64 * 4 strips
        // = 512 words, which with 8-byte counters makes 4096 bytes.
        long requiredNumberOfWords = requiredStripGroupCount * (long) COUNTER_COMPONENTS_PER_STRIP_GROUP * stripsPerCounter;

        return requiredNumberOfWords * counterWordSize().byteCount();
    }

    /**
     * Non-striped counters have one word per component with no padding, so 5 components of 64-bit
     * counters take 40 bytes.
     */
    private long computeNonStripedCountersMemorySize() {
        // The total is widened to long before multiplying by the word size, so the product cannot
        // overflow int.
        long requiredCounterWords = this.totalNumberOfReservedNonStripedCounterComponents.get();

        return requiredCounterWords * counterWordSize().byteCount();
    }

    /**
     * The width of each counter component; it drives every offset shift and the store width chosen
     * in reset.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public InstrumentationData.CounterWordSize counterWordSize() {
        return counterWordSize;
    }

    @Override
    protected int stripsPerCounter() {
        return stripsPerCounter;
    }

    /**
     * Picks the strip the current thread should use. The result is always masked into 0 to
     * stripsPerCounter - 1.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public long stripID() {
        OffHeapStorage storage = singleton();
        final long id;
        if (storage.useRDPID) {
            // With RDPID the id is the processor id, so threads on the same CPU share a strip.
            id = ProcIdNode.getProcID();
        } else {
            int isolateThread = ReadIsolateThread.read();
            // Fibonacci hashing: the int thread value times the long multiplier keeps its top bits
            // after the shift by 32 - log2 strips, e.g. the top 2 bits for 4 strips. With one
            // strip the shift is 32 and the mask below forces id 0.
            id = ((isolateThread * KNUTH_MULTIPLIER) >> (32 - storage.stripsPerCounterLog2));
        }
        // The mask also removes the sign bits that the arithmetic shift copies in when the product
        // is negative.
        return id & (storage.stripsPerCounter - 1);
    }

    /**
     * Artificial node to read the value of the current isolate thread register.
     */
    @Node.NodeIntrinsicFactory
    public static class ReadIsolateThread {
        /**
         * Placeholder whose calls are replaced during graph building by intrinsify; it has no Java
         * body.
         */
        @Node.NodeIntrinsic(ReadIsolateThread.class)
        public static native int read();

        /**
         * Pushes a floating read of the reserved thread register typed as int, so the value seen
         * by stripID is the register truncated to 32 bits. Returning true tells the graph builder
         * the call was handled.
         */
        public static boolean intrinsify(GraphBuilderContext b) {
            b.addPush(JavaKind.Int, new ReadReservedRegisterFloatingNode(ReservedRegisters.singleton().getThreadRegister()));
            return true;
        }
    }

    /**
     * The non-striped accessors work like the striped ones but use
     * nonStripedByteOffsetFromProfilingMemoryBase, whose offsets are negative. That is why they
     * pass signed words.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected short readNonStripedShort(int counterID, int byteOffset) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        return profilingMemoryBasePtr.readShort(Word.signed(nonStripedByteOffsetFromProfilingMemoryBase), InstrumentationData.PROFILING_LOCATION);
    }

    /**
     * 32-bit read of a non-striped component at its negative offset from the base.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected int readNonStripedInt(int counterID, int byteOffset) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        return profilingMemoryBasePtr.readInt(Word.signed(nonStripedByteOffsetFromProfilingMemoryBase), InstrumentationData.PROFILING_LOCATION);
    }

    /**
     * 64-bit read of a non-striped component; the offset is passed as a signed word because it is
     * negative.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected long readNonStripedLong(int counterID, int byteOffset) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        return profilingMemoryBasePtr.readLong(Word.signed(nonStripedByteOffsetFromProfilingMemoryBase), InstrumentationData.PROFILING_LOCATION);
    }

    /**
     * Compare-and-swap through the Pointer API with the offset wrapped by Word.pointer, unlike the
     * striped variant, which computes an absolute address.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected boolean casNonStripedInt(int counterID, int byteOffset, int expectedValue, int newValue) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        return profilingMemoryBasePtr.logicCompareAndSwapInt(Word.pointer(nonStripedByteOffsetFromProfilingMemoryBase), expectedValue, newValue, InstrumentationData.PROFILING_LOCATION);
    }

    /**
     * 64-bit compare-and-swap at base plus the negative offset, computed as an absolute address.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected boolean sideEffectFreeCasNonStripedLong(int counterID, int byteOffset, long expectedValue, long newValue) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        return InstrumentationData.SideEffectFreeCas64Bit.casLong(profilingMemoryBasePtr.rawValue() + nonStripedByteOffsetFromProfilingMemoryBase, expectedValue, newValue);
    }

    /**
     * Side-effect-free 64-bit store; reset uses it to zero non-striped components of 64-bit
     * counters.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected void sideEffectFreeWriteNonStripedLong(int counterID, int byteOffset, long value) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        InstrumentationData.SideEffectFreeWrite64Bit.write(profilingMemoryBasePtr.rawValue() + nonStripedByteOffsetFromProfilingMemoryBase, value);
    }

    /**
     * Side-effect-free 32-bit store; reset uses it to zero non-striped components of 32-bit
     * counters.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected void sideEffectFreeWriteNonStripedInt(int counterID, int byteOffset, int value) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        InstrumentationData.SideEffectFreeWrite32Bit.write(profilingMemoryBasePtr.rawValue() + nonStripedByteOffsetFromProfilingMemoryBase, value);
    }

    /**
     * Side-effect-free 16-bit store at base plus the negative non-striped offset.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected void sideEffectFreeWriteNonStripedShort(int counterID, int byteOffset, short value) {
        Pointer profilingMemoryBasePtr = profilingMemoryBase();
        long nonStripedByteOffsetFromProfilingMemoryBase = nonStripedByteOffsetFromProfilingMemoryBase(counterID, byteOffset);
        InstrumentationData.SideEffectFreeWrite16Bit.write(profilingMemoryBasePtr.rawValue() + nonStripedByteOffsetFromProfilingMemoryBase, value);
    }

    /**
     * Static, so it works from the singleton's word size alone, without an instance in hand.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static long nonStripedByteOffsetFromProfilingMemoryBase(int counterID, int byteOffset) {
        var counterWordSize = singleton().counterWordSize();
        int bytesPerCounterWordLog2 = counterWordSize.byteCountLog2();
        /*
         * Non-striped counters have a single memory location for each component, placed below the
         * memory base. We negate the counterID, subtract the byte offset and also subtract the
         * counter word size so that counter 0 lies just below the base.
         */
        return (-counterID << bytesPerCounterWordLog2) - byteOffset - counterWordSize.byteCount();
    }

    /**
     * Returns the current non-striped total as a provisional start index without growing it; the
     * size is fixed later by commitNonStripedUniqueCounterIDSlots.
     */
    @Override
    public int reserveNonStripedUniqueCounterIDSlotsProvisional() {
        // Only one provisional reservation may be open at a time, because a second one would be
        // handed the same start index.
        VMError.guarantee(!hasActiveReservation(), "Cannot have multiple reservations simultaneously");
        int reservationID = this.totalNumberOfReservedNonStripedCounterComponents.get();
        this.activeReservationID = reservationID;
        return reservationID;
    }

    /**
     * Closes the open reservation and claims componentCount components. The returned id matches
     * the start of the claimed block because non-striped reservations are refused while it is
     * open.
     */
    @Override
    public int commitNonStripedUniqueCounterIDSlots(int reservationId, int componentCount) {
        VMError.guarantee(reservationId == activeReservationID, "Reservation ID does not match the active reservation ID");
        // The reservation must be cleared before the call below, because
        // reserveNonStripedUniqueCounterIDSlots refuses to run while it is active.
        this.activeReservationID = NO_RESERVATION_ID;
        // Commit to the global counter
        reserveNonStripedUniqueCounterIDSlots(componentCount);
        return reservationId;
    }

    private boolean hasActiveReservation() {
        return this.activeReservationID != NO_RESERVATION_ID;
    }
}
