package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.nodes.enterprise.ProcessorIds;
import com.oracle.graal.phases.pathspec.collection.PathSpecOptions;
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
import com.oracle.svm.enterprise.core.annotate.ProfilingRuntimeCode;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
import jdk.graal.compiler.nodes.memory.SideEffectFreeWriteNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CLibrary;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * This class represents data for a particular instrumentation technique: the counter storage and
 * the foreign calls needed by the instrumentation.
 */
public abstract class InstrumentationData {
    public static final LocationIdentity PROFILING_LOCATION = NamedLocationIdentity.mutable("PROFILING_LOCATION");
    public static final SnippetRuntime.SubstrateForeignCallDescriptor ALLOCATE_COUNTERS_MEMORY = SnippetRuntime.findForeignCall(
                    ProfilingRuntimeCalls.class,
                    "allocateCountersMemory",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT,
                    PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = {
                    ALLOCATE_COUNTERS_MEMORY
    };

    private static final String COUNTERS_ALLOCATION_FAILED_MESSAGE = "Failed to allocate the memory the size of %s needed for " +
                    "the profiling run. Try reducing the current value of " + PathSpecOptions.Options.countersMemoryOption.getName() + " and compile " +
                    "the program again.\u0000";
    public static final long POINTER_TO_MEMORY_START_INITIALIZING_MARKER_VALUE = -1;
    private static final int NUMBER_OF_COUNTER_COMPONENTS_INITIAL_VALUE = 0;
    private static final String COUNTER_MEMORY_START_C_DATA_SYMBOL = "native-image-profiling-memory-start";
    private static final String COUNTER_MEMORY_SIZE_C_DATA_SYMBOL = "native-image-profiling-memory-size";

    protected final InstrumentationData.Storage storage;

    @Fold
    public static InstrumentationData singleton() {
        return ImageSingletons.lookup(InstrumentationData.class);
    }

    InstrumentationData(Storage storage) {
        this.storage = storage;
    }

    public Storage storage() {
        return storage;
    }

    /**
     * Returns true if the type is non-instrumentable, i.e. if className starts with the package
     * name of {@link InstrumentationData}.
     *
     * @param className name of the class which is possibly non-instrumentable.
     */
    public boolean isTypeNonInstrumentable(String className) {
        return className.startsWith(InstrumentationData.class.getPackageName());
    }

    public final int reserveUniqueCounterIDSlots(int numberOfCounterIDSlots) {
        return storage.reserveUniqueCounterIDSlots(numberOfCounterIDSlots);
    }

    /**
     * @return ForeignCallDescriptors which are needed for the chosen instrumentation technique.
     */
    public SnippetRuntime.SubstrateForeignCallDescriptor[] foreignCalls() {
        return FOREIGN_CALLS;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void onCounterMemoryAllocated(final PointerBase memoryStart) {

    }

    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeWrite32Bit {
        @Node.NodeIntrinsic(SideEffectFreeWrite32Bit.class)
        public static native void write(long address, int value);

        public static boolean intrinsify(final GraphBuilderContext b,
                        final ValueNode patchedAddress,
                        final ValueNode value) {

            b.add(SideEffectFreeWriteNode.createWithoutSideEffect(OffsetAddressNode.create(patchedAddress), InstrumentationData.PROFILING_LOCATION, value));
            return true;
        }
    }

    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeWrite64Bit {
        @Node.NodeIntrinsic(SideEffectFreeWrite64Bit.class)
        public static native void write(long address, long value);

        public static boolean intrinsify(final GraphBuilderContext b,
                        final ValueNode patchedAddress,
                        final ValueNode value) {

            b.add(SideEffectFreeWriteNode.createWithoutSideEffect(OffsetAddressNode.create(patchedAddress), InstrumentationData.PROFILING_LOCATION, value));
            return true;
        }
    }

    public static class ProfilingRuntimeCalls {
        @ProfilingRuntimeCode
        @SubstrateForeignCallTarget(stubCallingConvention = false)
        @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned.")
        public static void allocateCountersMemory() {
            final Pointer memoryStartPointer = OffHeapStorage.singleton().pointerToMemoryStart().get();

            final SignedWord previousAddress = memoryStartPointer.readWordVolatile(0, PROFILING_LOCATION);
            final SignedWord initializingMarkerValue = WordFactory.signed(POINTER_TO_MEMORY_START_INITIALIZING_MARKER_VALUE);

            if (previousAddress.notEqual(initializingMarkerValue) && memoryStartPointer.logicCompareAndSwapWord(0, WordFactory.nullPointer(), initializingMarkerValue, PROFILING_LOCATION)) {
                final long profilingCountersMemorySize = OffHeapStorage.singleton().getProfilingCountersMemorySize().get().read();
                final PointerBase memoryStart = UninstrumentedLibC.calloc(WordFactory.unsigned(1), WordFactory.unsigned(profilingCountersMemorySize));

                if (memoryStart.isNull()) {
                    UninstrumentedLibC.exitWithMessage(3, OffHeapStorage.singleton().getAllocationFailedErrorMessage().get());
                }

                InstrumentationData.singleton().onCounterMemoryAllocated(memoryStart);
                memoryStartPointer.writeWordVolatile(0, memoryStart);

            } else {
                /*
                 * The initialization hasn't been completed by a different thread yet. Our thread
                 * is waiting until the initialization is finished.
                 */

                while (initializingMarkerValue.equal(memoryStartPointer.readWordVolatile(0, PROFILING_LOCATION))) {
                    // Wait for the thread which is initializing the counter memory to finish.
                    PauseNode.pause();
                }
            }
        }

        private static class UninstrumentedLibC {
            @CFunction(transition = CFunction.Transition.NO_TRANSITION)
            @CLibrary(value = "libchelper", requireStatic = true)
            static native UnsignedWord exitWithMessage(int exitCode, CCharPointer message);

            @CFunction(transition = CFunction.Transition.NO_TRANSITION)
            static native PointerBase calloc(UnsignedWord numberOfElements, UnsignedWord bytesPerElement);
        }
    }

    public enum CounterWordSize {
        Bits32(JavaKind.Int),
        Bits64(JavaKind.Long);

        private final int byteCount;
        private final int byteCountLog2;
        private final JavaKind kind;

        CounterWordSize(JavaKind kind) {
            assert kind.isNumericInteger() : "Kind must be an integer.";

            this.kind = kind;
            this.byteCount = kind.getByteCount();
            assert CodeUtil.isPowerOf2(this.byteCount) : "Byte count must be power of 2.";
            this.byteCountLog2 = CodeUtil.log2(this.byteCount);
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

    public abstract static class Storage {
        @Fold
        public static Storage singleton() {
            return ImageSingletons.lookup(Storage.class);
        }

        public abstract int reserveUniqueCounterIDSlots(final int numberOfCounterIDs);

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public abstract CounterWordSize counterWordSize();

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public abstract long stripID();

        protected abstract long computeCountersMemorySize();
        protected abstract int stripsPerCounter();

        protected abstract int  readInt(final long strip, final int counterID, final int offset);
        protected abstract long readLong(final long strip, final int counterID, final int offset);

        protected abstract boolean casInt(final long strip, final int counterID, final int offset, final int oldValue, final int newValue);

        protected abstract void sideEffectFreeWriteLong(final long strip, final int counterID, final int offset, final long increment);

        protected abstract void sideEffectFreeWriteInt(final long strip, final int counterID, final int offset, final int increment);

        protected abstract void reset();
    }

    public static final class OffHeapStorage extends InstrumentationData.Storage {
        public static final long KNUTH_MULTIPLIER = 2654435769L;

        public static final int COUNTER_COMPONENTS_PER_STRIP_GROUP = 64;
        public static final int COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 = CodeUtil.log2(COUNTER_COMPONENTS_PER_STRIP_GROUP);

        private final CGlobalData<Pointer> pointerToMemoryStart;
        private final CGlobalData<CLongPointer> profilingCountersMemorySize;
        private final CGlobalData<CCharPointer> allocationFailedErrorMessage;
        private final int stripsPerCounter;
        private final int stripsPerCounterLog2;

        private final CounterWordSize counterWordSize;
        private final boolean useRDPID;

        public OffHeapStorage(final boolean useRDPID,
                              final int stripsPerCounter,
                              final CounterWordSize counterWordSize) {

            this.stripsPerCounter = stripsPerCounter;
            this.stripsPerCounterLog2 = CodeUtil.log2(this.stripsPerCounter);
            this.counterWordSize = counterWordSize;
            this.useRDPID = useRDPID;
            this.pointerToMemoryStart = CGlobalDataFactory.createWord(COUNTER_MEMORY_START_C_DATA_SYMBOL);
            this.profilingCountersMemorySize = initializeProfilingCountersMemorySize();
            this.allocationFailedErrorMessage = CGlobalDataFactory.createBytes(getAllocationFailedErrorMessageSupplier());
        }

        private CGlobalData<CLongPointer> initializeProfilingCountersMemorySize() {
            final int size = Long.BYTES;

            return CGlobalDataFactory.createBytes(
                  () -> ByteBuffer.allocate(size).order(ConfigurationValues.getTarget().arch.getByteOrder())
                      .putLong(computeCountersMemorySize())
                      .array(),
                  COUNTER_MEMORY_SIZE_C_DATA_SYMBOL);
        }

        private Supplier<byte[]> getAllocationFailedErrorMessageSupplier() {
            return () -> String.format(COUNTERS_ALLOCATION_FAILED_MESSAGE, ByteFormattingUtil.bytesToHuman(computeCountersMemorySize())).getBytes(StandardCharsets.US_ASCII);
        }

        private final AtomicInteger totalNumberOfReservedCounterComponents = new AtomicInteger(NUMBER_OF_COUNTER_COMPONENTS_INITIAL_VALUE);

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        protected long readLong(final long strip,
                               final int counterComponentID,
                               final int numberOfRequiredComponents) {

            return memoryStart().readLong(
                    WordFactory.unsigned(byteOffsetFromCounterMemoryStart(strip, counterComponentID, numberOfRequiredComponents)),
                    PROFILING_LOCATION);
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static Pointer memoryStart() {
            return (Pointer) WordFactory.pointer(singleton().pointerToMemoryStart.get().readLong(0, PROFILING_LOCATION));
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        protected void sideEffectFreeWriteLong(final long strip,
                                              final int counterComponentID,
                                              final int numberOfRequiredComponents,
                                              final long increment) {

            final Pointer memoryStart = memoryStart();
            final long byteOffsetFromCounterMemoryStart = byteOffsetFromCounterMemoryStart(strip, counterComponentID, numberOfRequiredComponents);
            final long desiredAddress = memoryStart.rawValue() + byteOffsetFromCounterMemoryStart;

            SideEffectFreeWrite64Bit.write(desiredAddress, increment);
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        protected int  readInt(final long strip,
                              final int counterID,
                              final int numberOfRequiredComponents) {

            return memoryStart().readInt(
                  WordFactory.unsigned(byteOffsetFromCounterMemoryStart(strip, counterID, numberOfRequiredComponents)),
                  PROFILING_LOCATION);
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        protected void sideEffectFreeWriteInt(final long strip,
                                             final int counterID,
                                             final int numberOfRequiredComponents,
                                             final int increment) {

            final Pointer memoryStart = memoryStart();
            final long byteOffsetFromCounterMemoryStart = byteOffsetFromCounterMemoryStart(strip, counterID, numberOfRequiredComponents);
            final long desiredAddress = memoryStart.rawValue() + byteOffsetFromCounterMemoryStart;

            SideEffectFreeWrite32Bit.write(desiredAddress, increment);
        }

        @Override
        protected void reset() {
            final int totalNumberOfReservedCounterComponents = this.totalNumberOfReservedCounterComponents.get();

            for (int strip = 0; strip < stripsPerCounter(); strip++) {
                for (int counterComponentID = 0; counterComponentID < totalNumberOfReservedCounterComponents; counterComponentID++) {
                    if (counterWordSize == CounterWordSize.Bits64) {
                        sideEffectFreeWriteLong(strip, counterComponentID, 0, 0);
                    }

                    if (counterWordSize == CounterWordSize.Bits32) {
                        sideEffectFreeWriteInt(strip, counterComponentID, 0, 0);
                    }
                }
            }
        }

        @Override
        public int reserveUniqueCounterIDSlots(final int numberOfCounterSlots) {
            if (numberOfCounterSlots < 0) {
                GraalError.shouldNotReachHere("Number of components per counter cannot be negative.");
            }
            while (true) {
                final int counterID = totalNumberOfReservedCounterComponents.get();

                try {
                    final int newNumberOfReservedComponents = Math.addExact(counterID, numberOfCounterSlots);

                    if (totalNumberOfReservedCounterComponents.compareAndSet(counterID, newNumberOfReservedComponents)) {
                        return counterID;
                    }
                } catch (final ArithmeticException e) {
                    GraalError.shouldNotReachHere(e, "Exceeded maximum number of instrumentation counters.");
                }
            }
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

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        protected boolean casInt(final long strip, final int counterID, final int offset, final int oldValue, final int newValue) {
            return memoryStart().logicCompareAndSwapInt(
                    WordFactory.pointer(byteOffsetFromCounterMemoryStart(strip, counterID, offset)),
                    oldValue,
                    newValue,
                    PROFILING_LOCATION
            );
        }

        @Fold
        public static OffHeapStorage singleton() {
            return (OffHeapStorage) ImageSingletons.lookup(Storage.class);
        }

        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public long byteOffsetFromCounterMemoryStart(final long strip,
                                                     final int counterID,
                                                     final int counterOffset) {

            final int counterWordSizeByteCountLog2 = singleton().counterWordSize().byteCountLog2();

            final int counterIDInBytes = counterID << counterWordSizeByteCountLog2;
            final int counterGroup = (counterIDInBytes + counterOffset) >>> (COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + counterWordSizeByteCountLog2);

            /*
             * Counter components are laid out in groups of COUNTER_COMPONENTS_PER_STRIP_GROUP
             * components. Each group holds one block of these components per strip.
             */
            final int counterGroupSize = 1 << (COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + stripsPerCounterLog2 + counterWordSizeByteCountLog2);
            final int counterGroupAlignment = 1 << (COUNTER_COMPONENTS_PER_STRIP_GROUP_LOG2 + counterWordSizeByteCountLog2);
            final long alignementOffset = strip * counterGroupAlignment;
            final int componentIDOffset = (counterIDInBytes + counterOffset) & (counterGroupAlignment - 1);

            return ((long) counterGroup * counterGroupSize + alignementOffset + componentIDOffset);
        }

        @Fold
        public FloatingNode profilingMemoryBaseNode() {
            final CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(pointerToMemoryStart);

            assert info != null : "The info should be set for the profiles.";

            return new CGlobalDataLoadAddressNode(info);
        }

        public void registerSymbolsAsReachable() {
            final CGlobalDataFeature feature = CGlobalDataFeature.singleton();

            feature.registerAsAccessedOrGet(pointerToMemoryStart);
            feature.registerAsAccessedOrGet(profilingCountersMemorySize);
        }

        @Override
        protected long computeCountersMemorySize() {
            final long finalNumberOfReservedCounterComponents = (totalNumberOfReservedCounterComponents.get() / COUNTER_COMPONENTS_PER_STRIP_GROUP + 1) * (long) COUNTER_COMPONENTS_PER_STRIP_GROUP;

            return finalNumberOfReservedCounterComponents * ((long) stripsPerCounter) * counterWordSize().byteCount();
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public CounterWordSize counterWordSize() {
            return counterWordSize;
        }

        @Override
        protected int stripsPerCounter() {
            return stripsPerCounter;
        }

        @Override
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public long stripID() {
            final OffHeapStorage singleton = singleton();
            final long strip;

            if (singleton.useRDPID) {
                strip = ProcessorIds.getProcID();
            } else {
                strip = (ReadIsolateThread.read() * OffHeapStorage.KNUTH_MULTIPLIER >> (32 - singleton.stripsPerCounterLog2));
            }
            return strip & (singleton.stripsPerCounter - 1);
        }

        @Node.NodeIntrinsicFactory
        public static class ReadIsolateThread {
            @Node.NodeIntrinsic(ReadIsolateThread.class)
            public static native int read();

            public static boolean intrinsify(final GraphBuilderContext b) {
                final Register thread = ReservedRegisters.singleton().getThreadRegister();
                final ReadReservedRegisterFloatingNode readNode = new ReadReservedRegisterFloatingNode(thread);
                b.addPush(JavaKind.Int, readNode);
                return true;
            }
        }
    }
}
