/*
 * Keeps profiling counters in a lazily allocated native memory block and addresses each counter by
 * strip, component and slot. Counter components are reserved through reserveUniqueCounterIDSlots,
 * and that running total later fixes the block size, which OffHeapStorage stores as C global data
 * beside a NUL-terminated failure message. At run time the allocateCountersMemory foreign call
 * publishes the calloc'ed block through a start-pointer cell, using a marker value so that one
 * thread allocates while the others wait. Accesses then go through
 * byteOffsetFromCounterMemoryStart, stripID picks the caller's strip, and node intrinsics emit the
 * stores and CAS at PROFILING_LOCATION.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.nodes.enterprise.i;
import com.oracle.graal.phases.pathspec.collection.f;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.graal.nodes.ReadReservedRegisterFloatingNode;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.a;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.PauseNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.java.LogicCompareAndSwapNode;
import jdk.graal.compiler.nodes.memory.SideEffectFreeWriteNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;

/**
 * Instrumentation data of the profiling framework. The counters are kept in a {@link Storage}.
 */
public abstract class InstrumentationData {

    /*
     * Location identity of all accesses to the profiling counter memory.
     */
    public static final LocationIdentity PROFILING_LOCATION = NamedLocationIdentity.mutable("PROFILING_LOCATION");

    /**
     * Descriptor for allocateCountersMemory, declared with side effects and killing
     * PROFILING_LOCATION, so the compiler treats counter memory as changed by the call.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor ALLOCATE_COUNTERS_MEMORY = SnippetRuntime.findForeignCall(ProfilingRuntimeCalls.class, "allocateCountersMemory",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT,
                    new LocationIdentity[]{InstrumentationData.PROFILING_LOCATION});
    /**
     * Foreign calls this class contributes; foreignCalls copies them into a new ArrayList, so
     * callers can extend the list without touching this array.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
                    ALLOCATE_COUNTERS_MEMORY,
    };
    /**
     * Format string for the allocation-failure message; %s receives the human-readable memory
     * size, and the trailing NUL makes the encoded bytes usable as a C string.
     */
    private static final String COUNTERS_ALLOCATION_FAILED_MESSAGE = "Failed to allocate the memory the size of %s needed for the profiling run. Try reducing the current value of " +
                    f.a.ta.getName() + " and compile the program again." + '\0';

    /**
     * Used for thread-safe allocation of the counter memory.
     */
    public static final long POINTER_TO_MEMORY_START_INITIALIZING_MARKER_VALUE = -1;
    /**
     * Starting value of the reservation counter, so the first reservation returns index 0.
     */
    private static final int NUMBER_OF_COUNTER_COMPONENTS_INITIAL_VALUE = 0;

    /**
     * Symbol of the word-sized C global that holds the counter memory start pointer.
     */
    private static final String COUNTER_MEMORY_START_C_DATA_SYMBOL = "native-image-profiling-memory-start";

    /**
     * Symbol of the C global holding the counter memory size as eight bytes in target byte order.
     */
    private static final String COUNTER_MEMORY_SIZE_C_DATA_SYMBOL = "native-image-profiling-memory-size";

    /**
     * Backing store for all counters; reserveUniqueCounterIDSlots delegates to it.
     */
    protected final InstrumentationData.Storage storage;

    /**
     * Folded at compile time to the InstrumentationData registered in ImageSingletons.
     */
    @Fold
    public static InstrumentationData singleton() {
        return ImageSingletons.lookup(InstrumentationData.class);
    }

    InstrumentationData(InstrumentationData.Storage storage) {
        this.storage = storage;
    }

    public Storage storage() {
        return storage;
    }

    /**
     * Returns true if the type is non-instrumentable.
     */
    public boolean isTypeNonInstrumentable(String className) {
        // Prefix match on this class's package name, so classes in this package and its
        // subpackages are reported as non-instrumentable.
        return className.startsWith(InstrumentationData.class.getPackageName());
    }

    /**
     * Reserves the given number of consecutive counter components and returns the index of the
     * first one.
     */
    public final int reserveUniqueCounterIDSlots(int numComponents) {
        return storage.reserveUniqueCounterIDSlots(numComponents);
    }

    public List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls() {
        return new ArrayList<>(Arrays.asList(FOREIGN_CALLS));
    }

    /**
     * Hook called once the counter memory has been allocated.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void onCounterMemoryAllocated(PointerBase base) {
    }

    /**
     * Node intrinsic: each call to write is replaced during graph building by a store at
     * PROFILING_LOCATION that the compiler treats as side-effect free; returning true reports the
     * call as handled.
     */
    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeWrite32Bit {

        @Node.NodeIntrinsic(SideEffectFreeWrite32Bit.class)
        public static native void write(long address, int value);

        public static boolean intrinsify(GraphBuilderContext b, ValueNode address, ValueNode value) {
            b.add(SideEffectFreeWriteNode.createWithoutSideEffect(OffsetAddressNode.create(address), PROFILING_LOCATION, value));
            return true;
        }
    }

    /**
     * 64-bit counterpart of SideEffectFreeWrite32Bit, used by sideEffectFreeWriteLong.
     */
    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeWrite64Bit {

        @Node.NodeIntrinsic(SideEffectFreeWrite64Bit.class)
        public static native void write(long address, long value);

        public static boolean intrinsify(GraphBuilderContext b, ValueNode address, ValueNode value) {
            b.add(SideEffectFreeWriteNode.createWithoutSideEffect(OffsetAddressNode.create(address), PROFILING_LOCATION, value));
            return true;
        }
    }

    /**
     * Side-effect-free compare-and-swap of a 64-bit value in the profiling memory.
     */
    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeCas64Bit {

        @Node.NodeIntrinsic(SideEffectFreeCas64Bit.class)
        public static native boolean casLong(long address, long expectedValue, long newValue);

        /**
         * Pushes the boolean result of a side-effect-free compare-and-swap on the absolute
         * address, so casLong is true only when memory held expectedValue and was replaced by
         * newValue.
         */
        public static boolean intrinsify(GraphBuilderContext b, ValueNode address, ValueNode expectedValue, ValueNode newValue) {
            b.addPush(JavaKind.Boolean, LogicCompareAndSwapNode.createWithoutSideEffect(OffsetAddressNode.create(address),
                            expectedValue, newValue, PROFILING_LOCATION));
            return true;
        }
    }

    /**
     * Run-time targets of the foreign calls listed in FOREIGN_CALLS.
     */
    public static class ProfilingRuntimeCalls {

        @a
        @SubstrateForeignCallTarget(stubCallingConvention = false)
        @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned.")
        public static void allocateCountersMemory() {
            // The start-pointer cell moves from null to the initializing marker to the allocated
            // address; volatile reads make a published address visible to other threads.
            Pointer pointerToMemoryStart = OffHeapStorage.singleton().pointerToMemoryStart().get();
            SignedWord valueRead = pointerToMemoryStart.readWordVolatile(0, PROFILING_LOCATION);
            SignedWord initializingMarker = Word.signed(InstrumentationData.POINTER_TO_MEMORY_START_INITIALIZING_MARKER_VALUE);
            // A thread that sees the marker skips straight to the wait loop; otherwise only the
            // thread whose CAS moves the cell from null to the marker allocates, and a CAS that
            // fails because an address is already stored also falls through to the loop, which
            // then exits at once.
            if (valueRead.notEqual(initializingMarker)) {
                if (pointerToMemoryStart.logicCompareAndSwapWord(0, Word.nullPointer(), initializingMarker, PROFILING_LOCATION)) {
                    // The size was fixed when the size global's bytes were produced, from the
                    // components reserved by then.
                    long memorySize = OffHeapStorage.singleton().getProfilingCountersMemorySize().get().read();
                    // calloc zero-fills the block, so every counter starts at 0 without a separate
                    // reset.
                    PointerBase calloc = UninstrumentedLibC.calloc(Word.unsigned(1), Word.unsigned(memorySize));
                    if (calloc.isNull()) {
                        // When calloc returns null, exitWithMessage receives status 3 and the
                        // prebuilt message holding the requested size.
                        UninstrumentedLibC.exitWithMessage(3, OffHeapStorage.singleton().getAllocationFailedErrorMessage().get());
                    }
                    // The hook runs before the address is published, so it receives the block
                    // directly while waiting threads still see the marker.
                    InstrumentationData.singleton().onCounterMemoryAllocated(calloc);
                    // Overwriting the marker with the block address releases the threads spinning
                    // in the loop below.
                    pointerToMemoryStart.writeWordVolatile(0, calloc);
                    return;
                }
            }
            // Threads that lost the race spin with a pause hint until the winner publishes; when
            // the cell already holds an address the loop body never runs.
            while (initializingMarker.equal(pointerToMemoryStart.readWordVolatile(0, PROFILING_LOCATION))) {
                PauseNode.pause();
            }
        }
    }

    /**
     * The sizes of the counter words.
     */
    public enum CounterWordSize {
        /**
         * Each constant takes its byte count from the JavaKind: 1, 4 and 8 bytes, giving log2
         * values 0, 2 and 3 that the offset arithmetic uses as shift amounts.
         */
        Bits8(JavaKind.Byte),
        Bits32(JavaKind.Int),
        Bits64(JavaKind.Long);

        private final int byteCount;
        private final int byteCountLog2;
        private final JavaKind kind;

        CounterWordSize(JavaKind kind) {
            assert kind.isNumericInteger() : "Kind must be an integer.";
            this.kind = kind;
            this.byteCount = kind.getByteCount();

            assert CodeUtil.isPowerOf2(byteCount) : "Byte count must be power of 2.";
            byteCountLog2 = CodeUtil.log2(byteCount);
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public int byteCount() {
            return byteCount;
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public int byteCountLog2() {
            return byteCountLog2;
        }

        public JavaKind kind() {
            return kind;
        }
    }

    /**
     * Class used for counter increments storage.
     */
    public static abstract class Storage {

        /**
         * Folded to the registered Storage; OffHeapStorage.singleton looks up the same key and
         * casts it.
         */
        @Fold
        public static Storage singleton() {
            return ImageSingletons.lookup(Storage.class);
        }

        public abstract int reserveUniqueCounterIDSlots(int numComponents);

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public abstract CounterWordSize counterWordSize();

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public abstract long stripID();

        /**
         * Size in bytes of the counter memory needed for the components reserved so far.
         */
        protected abstract long computeCountersMemorySize();

        protected abstract int stripsPerCounter();

        /**
         * Counters are addressed by strip, component and slot; in OffHeapStorage the slot is added
         * as a byte offset to the component's scaled position.
         */
        protected abstract int readInt(long strip, int component, int slot);

        protected abstract long readLong(long strip, int component, int slot);

        protected abstract boolean casInt(long strip, int component, int slot, int expectedValue, int newValue);

        protected abstract boolean sideEffectFreeCasLong(long strip, int component, int slot, long expectedValue, long newValue);

        protected abstract void sideEffectFreeWriteLong(long strip, int component, int slot, long value);

        protected abstract void sideEffectFreeWriteInt(long strip, int component, int slot, int value);

        protected abstract void reset();
    }

    /**
     * Storage implementation that keeps the counters in off-heap memory, allocated at run time on
     * first use.
     */
    public static final class OffHeapStorage extends Storage {

        /**
         * Multiplier for stripID's hashing of the thread register value.
         */
        public static final long KNUTH_MULTIPLIER = 2654435769L;

        /**
         * Number of counter components that are grouped together, with one such block per strip.
         */
        public static final int COUNTER_COMPONENTS_PER_STRIP_GROUP = 64;

        /**
         * Equals 6, the shift amount matching COUNTER_COMPONENTS_PER_STRIP_GROUP.
         */
        public static final int COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 = CodeUtil.log2(COUNTER_COMPONENTS_PER_STRIP_GROUP);

        /**
         * Cell holding the counter memory start: null before allocation, the initializing marker
         * during it, then the calloc result; allocateCountersMemory requires it to start null.
         */
        private final CGlobalData<Pointer> pointerToMemoryStart;

        /**
         * Size global read by allocateCountersMemory to decide how much to calloc.
         */
        private final CGlobalData<CLongPointer> profilingCountersMemorySize;

        /**
         * Prebuilt failure message passed to exitWithMessage when allocation fails.
         */
        private final CGlobalData<CCharPointer> allocationFailedErrorMessage;

        /**
         * The layout arithmetic and the stripID mask assume a power of two; stripsPerCounterLog2
         * caches its log2 for the shifts.
         */
        private final int stripsPerCounter;
        private final int stripsPerCounterLog2;

        private final InstrumentationData.CounterWordSize counterWordSize;

        /**
         * Chooses the stripID path that takes the index from i.getProcID() instead of hashing the
         * thread register.
         */
        private final boolean useRDPID;

        public OffHeapStorage(boolean useRDPID, int stripsPerCounter, CounterWordSize counterWordSize) {
            this.stripsPerCounter = stripsPerCounter;
            stripsPerCounterLog2 = CodeUtil.log2(this.stripsPerCounter);
            this.counterWordSize = counterWordSize;
            this.useRDPID = useRDPID;
            this.pointerToMemoryStart = CGlobalDataFactory.createWord(COUNTER_MEMORY_START_C_DATA_SYMBOL);
            this.profilingCountersMemorySize = initializeProfilingCountersMemorySize();
            this.allocationFailedErrorMessage = CGlobalDataFactory.createBytes(getAllocationFailedErrorMessageSupplier());
        }

        private CGlobalData<CLongPointer> initializeProfilingCountersMemorySize() {
            final int longByteCount = Long.BYTES;
            // The supplier writes the size as eight bytes in the target architecture's byte order,
            // so native reads through the CLongPointer see the right value; the size is computed
            // only when the supplier runs.
            Supplier<byte[]> memorySizeByteSupplier = () -> ByteBuffer.allocate(longByteCount).order(ConfigurationValues.getTarget().arch.getByteOrder()).putLong(computeCountersMemorySize()).array();
            return CGlobalDataFactory.createBytes(memorySizeByteSupplier, COUNTER_MEMORY_SIZE_C_DATA_SYMBOL);
        }

        private Supplier<byte[]> getAllocationFailedErrorMessageSupplier() {
            return () -> {
                // The message embeds the same computed size as the size global and is encoded as
                // ASCII, keeping the trailing NUL.
                long memorySize = computeCountersMemorySize();
                String formattedMessage = String.format(InstrumentationData.COUNTERS_ALLOCATION_FAILED_MESSAGE, ByteFormattingUtil.bytesToHuman(memorySize));
                return formattedMessage.getBytes(StandardCharsets.US_ASCII);
            };
        }

        /**
         * Running count of reserved components; reservation, size computation and reset all read
         * it, and only the CAS in reserveUniqueCounterIDSlots changes it.
         */
        private final AtomicInteger totalNumberOfReservedCounterComponents = new AtomicInteger(NUMBER_OF_COUNTER_COMPONENTS_INITIAL_VALUE);

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        protected long readLong(long strip, int component, int slot) {
            // memoryStart rereads the published pointer on every access, so these accessors work
            // only after allocateCountersMemory has stored the block address.
            Pointer memoryStart = memoryStart();
            long readPosition = byteOffsetFromCounterMemoryStart(strip, component, slot);
            return memoryStart.readLong(Word.unsigned(readPosition), PROFILING_LOCATION);
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static Pointer memoryStart() {
            // Reads the registered singleton's cell as a long and turns it into a pointer; before
            // allocation this gives null or the marker value.
            return Word.pointer(singleton().pointerToMemoryStart.get().readLong(0, PROFILING_LOCATION));
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        protected void sideEffectFreeWriteLong(long strip, int component, int slot, long value) {
            Pointer memoryStart = memoryStart();
            long writePosition = byteOffsetFromCounterMemoryStart(strip, component, slot);
            // The absolute address is passed as a long because the intrinsic builds its own
            // OffsetAddressNode from it.
            SideEffectFreeWrite64Bit.write(memoryStart.rawValue() + writePosition, value);
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        protected boolean sideEffectFreeCasLong(long strip, int component, int slot, long expectedValue, long newValue) {
            Pointer memoryStart = memoryStart();
            long writePosition = byteOffsetFromCounterMemoryStart(strip, component, slot);
            return SideEffectFreeCas64Bit.casLong(memoryStart.rawValue() + writePosition, expectedValue, newValue);
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        protected int readInt(long strip, int component, int slot) {
            Pointer memoryStart = memoryStart();
            long readPosition = byteOffsetFromCounterMemoryStart(strip, component, slot);
            return memoryStart.readInt(Word.unsigned(readPosition), PROFILING_LOCATION);
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        protected void sideEffectFreeWriteInt(long strip, int component, int slot, int value) {
            Pointer memoryStart = memoryStart();
            long writePosition = byteOffsetFromCounterMemoryStart(strip, component, slot);
            SideEffectFreeWrite32Bit.write(memoryStart.rawValue() + writePosition, value);
        }

        @Override
        protected void reset() {
            // Zeroes slot 0 of every reserved component in every strip, using the write width of
            // the configured word size; the total is read once, so components reserved during the
            // reset are not covered.
            int totalNumberOfReservedCounterComponents = this.totalNumberOfReservedCounterComponents.get();
            for (int strip = 0; strip < stripsPerCounter(); ++strip) {
                for (int slot = 0; slot < totalNumberOfReservedCounterComponents; ++slot) {
                    if (counterWordSize == CounterWordSize.Bits64) {
                        sideEffectFreeWriteLong(strip, slot, 0, 0L);
                    }
                    if (counterWordSize == CounterWordSize.Bits32) {
                        sideEffectFreeWriteInt(strip, slot, 0, 0);
                    }
                }
            }
        }

        @Override
        public int reserveUniqueCounterIDSlots(int numComponents) {
            // Negative counts are rejected through GraalError; a count of zero returns the current
            // total without reserving anything.
            if (numComponents < 0) {
                GraalError.shouldNotReachHere("Number of components per counter cannot be negative.");
            }

            // Lock-free reservation that retries until the CAS installs old plus numComponents.
            // Example: with 10 reserved, a request for 3 returns 10 and leaves 13, handing out
            // indices 10, 11 and 12; addExact turns int overflow into the GraalError below.
            while (true) {
                int oldNumberOfCounterComponents = totalNumberOfReservedCounterComponents.get();
                try {
                    int updatedNumberOfCounterComponents = Math.addExact(oldNumberOfCounterComponents, numComponents);
                    if (totalNumberOfReservedCounterComponents.compareAndSet(oldNumberOfCounterComponents, updatedNumberOfCounterComponents)) {
                        return oldNumberOfCounterComponents;
                    }
                } catch (ArithmeticException e) {
                    GraalError.shouldNotReachHere(e, "Exceeded maximum number of instrumentation counters.");
                }
            }
        }

        public int getTotalNumberOfReservedCounterComponents() {
            return totalNumberOfReservedCounterComponents.get();
        }

        @Fold
        public CGlobalData<Pointer> pointerToMemoryStart() {
            return pointerToMemoryStart;
        }

        @Fold
        public CGlobalData<CLongPointer> getProfilingCountersMemorySize() {
            return profilingCountersMemorySize;
        }

        @Fold
        public CGlobalData<CCharPointer> getAllocationFailedErrorMessage() {
            return allocationFailedErrorMessage;
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        @Override
        protected boolean casInt(long strip, int component, int slot, int expectedValue, int newValue) {
            // Unlike the long accessors this is a plain compare-and-swap; the byte offset is
            // wrapped as a word and applied to the start pointer by the CAS itself.
            return memoryStart().logicCompareAndSwapInt(Word.pointer(byteOffsetFromCounterMemoryStart(strip, component, slot)), expectedValue, newValue, PROFILING_LOCATION);
        }

        @Fold
        public static OffHeapStorage singleton() {
            // Casts the registered Storage, so a different Storage implementation makes this throw
            // ClassCastException.
            return (OffHeapStorage) ImageSingletons.lookup(InstrumentationData.Storage.class);
        }

        /**
         * Returns the byte offset of the given counter slot of the given strip from the start of
         * the counter memory. The memory is split into groups of
         * {@link #COUNTER_COMPONENTS_PER_STRIP_GROUP} components, and each group holds one block of
         * that many components per strip, one after another.
         */
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public long byteOffsetFromCounterMemoryStart(long strip, int component, int slot) {
            // The word size comes from the registered singleton, while the strip shift comes from
            // this instance.
            int logCounterWordSize = singleton().counterWordSize().byteCountLog2();
            int logStripsPerCounter = stripsPerCounterLog2;
            // Example with 8-byte words (shift 3), 4 strips (shift 2), strip 1, component 70 and
            // slot 0: the scaled position is 560; 560 >>> 9 puts it in group 1, which starts at 1
            // * 2048; strip 1's block starts 512 bytes into the group; 560 & 511 adds 48, the
            // seventh component of the block; total 2608.
            return /* Start of the group that contains the component. */
            (long) (((component << logCounterWordSize) + slot) >>> (COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + logCounterWordSize))
                            * (1 << (COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + logStripsPerCounter + logCounterWordSize)) +
                            /* Start of the strip's block within the group. */
                            strip * (1 << (COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + logCounterWordSize)) +
                            /* Offset within the block. */
                            (((component << logCounterWordSize) + slot) & ((1 << (COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + logCounterWordSize)) - 1));
        }

        @Fold
        public FloatingNode profilingMemoryBaseNode() {
            // Registers the start-pointer global with CGlobalDataFeature and returns a node for
            // that global's address, that is, the cell holding the start pointer rather than the
            // counter block itself.
            CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(pointerToMemoryStart);
            assert info != null : "The info should be set for the profiles.";
            return new CGlobalDataLoadAddressNode(info);
        }

        public void registerSymbolsAsReachable() {
            CGlobalDataFeature cGlobalDataFeature = CGlobalDataFeature.singleton();
            // Registers the start-pointer and size globals as accessed, independently of
            // profilingMemoryBaseNode.
            cGlobalDataFeature.registerAsAccessedOrGet(pointerToMemoryStart);
            cGlobalDataFeature.registerAsAccessedOrGet(profilingCountersMemorySize);
        }

        @Override
        protected long computeCountersMemorySize() {
            // Rounds the reserved total down to whole groups and adds one group, then scales by
            // strips and word bytes. Example: 100 components, 4 strips and 8-byte words give (1 +
            // 1) * 64 * 4 * 8 = 4096 bytes; with no reservations one group is still sized.
            return (((totalNumberOfReservedCounterComponents.get() / OffHeapStorage.COUNTER_COMPONENTS_PER_STRIP_GROUP) + 1) *
                            (long) OffHeapStorage.COUNTER_COMPONENTS_PER_STRIP_GROUP) * stripsPerCounter * counterWordSize().byteCount();
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public InstrumentationData.CounterWordSize counterWordSize() {
            return counterWordSize;
        }

        @Override
        protected int stripsPerCounter() {
            return stripsPerCounter;
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public long stripID() {
            OffHeapStorage storage = OffHeapStorage.singleton();
            long index;
            if (storage.useRDPID) {
                // With useRDPID set, the raw index is whatever i.getProcID() returns.
                index = i.getProcID();
            } else {
                /*
                 * Multiplicative hashing of the thread register value with Knuth's multiplier; the
                 * bits below bit 32 of the product select the strip.
                 */
                long product = InstrumentationData.OffHeapStorage.ReadIsolateThread.read() * InstrumentationData.OffHeapStorage.KNUTH_MULTIPLIER;
                // The shift by 32 minus log2 of the strip count keeps the bits just below bit 32.
                // Example: with 8 strips the shift is 29, so bits 29 to 31 of the product become
                // the index.
                index = product >> (Integer.SIZE - storage.stripsPerCounterLog2);
            }

            // The mask keeps the index between 0 and stripsPerCounter - 1 on both paths; with a
            // single strip the result is always 0.
            return index & (storage.stripsPerCounter - 1);
        }

        @Node.NodeIntrinsicFactory
        public static class ReadIsolateThread {

            @Node.NodeIntrinsic(ReadIsolateThread.class)
            public static native int read();

            public static boolean intrinsify(GraphBuilderContext b) {
                // Pushes the reserved thread register's value with Int kind, which is the 32-bit
                // value stripID multiplies by the hashing constant.
                b.addPush(JavaKind.Int, new ReadReservedRegisterFloatingNode(ReservedRegisters.singleton().getThreadRegister()));
                return true;
            }
        }
    }
}
