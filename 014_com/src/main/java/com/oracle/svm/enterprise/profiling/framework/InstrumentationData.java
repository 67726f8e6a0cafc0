package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ReflectivelyAccessed;
import com.oracle.svm.shared.Uninterruptible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.PauseNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.java.LogicCompareAndSwapNode;
import jdk.graal.compiler.nodes.memory.SideEffectFreeWriteNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.impl.Word;

/**
 * Contains all profiling memory management state and utilities used by both the runtime engine as
 * well as the individual collectors implementations.
 */
public abstract class InstrumentationData {

    /**
     * Contains platform dependent memory management state and utilities.
     */
    public abstract static class Storage {

        @Fold
        public static Storage singleton() {
            return ImageSingletons.lookup(Storage.class);
        }

        /**
         * Each counter gets word size used for its value.
         */
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public abstract CounterWordSize counterWordSize();

        /**
         * Each counter gets unique stripe ID.
         */
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        public abstract long stripID();

        /**
         * Returns the total size of the memory all counter slots.
         */
        protected abstract long computeCountersMemorySize();

        /**
         * Returns the number of stripes the memory allocated for each counter is divided into.
         */
        protected abstract int stripsPerCounter();

        /**
         * Reset the profiling memory state.
         */
        protected abstract void reset();

        /**
         * Reserve striped counter IDs.
         */
        public abstract int reserveStripedUniqueCounterIDSlots(int componentCount);

        protected abstract short readShort(long counterMemoryBase, int counterID, int componentOffset);

        protected abstract int readInt(long counterMemoryBase, int counterID, int componentOffset);

        /**
         * counterMemoryBase is the published striped base; counterID and componentOffset select
         * the slot within it.
         */
        protected abstract long readLong(long counterMemoryBasethis, int counterID, int componentOffset);

        protected abstract boolean casInt(long counterMemoryBasethis, int counterID, int componentOffset, int expectedValue, int newValue);

        protected abstract boolean sideEffectFreeCasLong(long counterMemoryBasethis, int counterID, int componentOffset, long expectedValue, long newValue);

        protected abstract void sideEffectFreeWriteLong(long counterMemoryBasethis, int counterID, int componentOffset, long value);

        protected abstract void sideEffectFreeWriteInt(long counterMemoryBasethis, int counterID, int componentOffset, int value);

        protected abstract void sideEffectFreeWriteShort(long counterMemoryBasethis, int counterID, int componentOffset, short value);

        /**
         * Reserve non-striped counter IDs.
         */
        public abstract int reserveNonStripedUniqueCounterIDSlots(int componentCount);

        protected abstract short readNonStripedShort(int counterID, int componentOffset);

        protected abstract int readNonStripedInt(int counterID, int componentOffset);

        protected abstract long readNonStripedLong(int counterID, int componentOffset);

        protected abstract boolean casNonStripedInt(int counterID, int componentOffset, int expectedValue, int newValue);

        protected abstract boolean sideEffectFreeCasNonStripedLong(int counterID, int componentOffset, long expectedValue, long newValue);

        protected abstract void sideEffectFreeWriteNonStripedLong(int counterID, int componentOffset, long value);

        protected abstract void sideEffectFreeWriteNonStripedInt(int counterID, int componentOffset, int value);

        protected abstract void sideEffectFreeWriteNonStripedShort(int counterID, int componentOffset, short value);

        /**
         * Non-striped counter provisional reservation.
         */
        public abstract int reserveNonStripedUniqueCounterIDSlotsProvisional();

        /**
         * Commit non-striped counter reservation.
         */
        public abstract int commitNonStripedUniqueCounterIDSlots(int reservationId, int componentCount);
    }

    /** Counter value components sizes. */
    public enum CounterWordSize {
        /**
         * Each constant stores its byte count and its log2 so callers can turn an index into a
         * byte offset with a shift, e.g. Bits64 gives 8 bytes and shift 3.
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
            this.byteCount = this.kind.getByteCount();
            // The log2 is only exact for powers of two; every integer kind listed has 1, 4 or 8
            // bytes.
            assert CodeUtil.isPowerOf2(this.byteCount) : "Byte count must be power of 2.";
            this.byteCountLog2 = CodeUtil.log2(byteCount);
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
     * All profiling reads, writes and CAS operations use this single location, so the compiler
     * orders them only against each other and not against other memory.
     */
    public static final LocationIdentity PROFILING_LOCATION = NamedLocationIdentity.mutable("PROFILING_LOCATION");

    /**
     * Declared without side effects, so a call can be moved or repeated; that is only correct
     * because every caller after the first gets the same published address.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor ALLOCATE_COUNTERS_MEMORY = SnippetRuntime.findForeignCall(ProfilingRuntimeCalls.class, "allocateCountersMemory",
            ForeignCallDescriptor.CallSideEffect.NO_SIDE_EFFECT, PROFILING_LOCATION);

    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
            ALLOCATE_COUNTERS_MEMORY
    };

    /**
     * Stored in the profiling-base slot while one thread allocates counter memory; must never
     * equal a real address or null.
     */
    public static final long POINTER_TO_PROFILING_MEMORY_BASE_INITIALIZING_MARKER_VALUE = -1L;

    protected final Storage storage;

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

    public boolean isTypeNonInstrumentable(String fullyQualifiedTypeName) {
        // Types in this package are excluded so that the profiling code never counts itself.
        return fullyQualifiedTypeName.startsWith(InstrumentationData.class.getPackageName());
    }

    public final int reserveStripedUniqueCounterIDSlots(int componentCount) {
        return storage.reserveStripedUniqueCounterIDSlots(componentCount);
    }

    public final int reserveNonStripedUniqueCounterIDSlots(int componentCount) {
        return storage.reserveNonStripedUniqueCounterIDSlots(componentCount);
    }

    public final int reserveNonStripedUniqueCounterIDSlotsProvisional() {
        return storage.reserveNonStripedUniqueCounterIDSlotsProvisional();
    }

    public final int commitNonStripedUniqueCounterIDSlots(int reservationId, int componentCount) {
        return storage.commitNonStripedUniqueCounterIDSlots(reservationId, componentCount);
    }

    public void resetRuntimeState() {
    }

    public List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls() {
        // Returns a fresh list each time, so callers may append their own descriptors without
        // changing the shared array.
        return new ArrayList<>(Arrays.asList(FOREIGN_CALLS));
    }

    /**
     * Method invoked synchronously after the counters memory allocation. It has to be
     * uninterruptible as it is called from the uninterruptible {@link ProfilingRuntimeCalls}.
     *
     * Default implementation does nothing. It can be overridden by subclasses to implement
     * additional {@link InstrumentationData} state management.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void onCounterMemoryAllocated(PointerBase allocationCounterMemoryAddress, long size) {
    }

    /**
     * Node intrinsic for a side-effect-free 16-bit write to the profiling memory.
     */
    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeWrite16Bit {

        @SuppressWarnings("unused")
        @Node.NodeIntrinsic(SideEffectFreeWrite16Bit.class)
        public static native void write(long to, short value);

        public static boolean intrinsify(GraphBuilderContext b, ValueNode to, ValueNode value) {
            // Created without a side effect, so the write does not keep the surrounding code from
            // being reordered or removed, and it is tied only to PROFILING_LOCATION.
            b.add(SideEffectFreeWriteNode.createWithoutSideEffect(OffsetAddressNode.create(to), PROFILING_LOCATION, value));
            return true;
        }
    }

    /**
     * Node intrinsic for a side-effect-free 32-bit write to the profiling memory.
     */
    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeWrite32Bit {

        @SuppressWarnings("unused")
        @Node.NodeIntrinsic(SideEffectFreeWrite32Bit.class)
        public static native void write(long to, int value);

        public static boolean intrinsify(GraphBuilderContext b, ValueNode to, ValueNode value) {
            b.add(SideEffectFreeWriteNode.createWithoutSideEffect(OffsetAddressNode.create(to), PROFILING_LOCATION, value));
            return true;
        }
    }

    /**
     * Node intrinsic for a side-effect-free 64-bit write to the profiling memory.
     */
    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeWrite64Bit {

        @SuppressWarnings("unused")
        @Node.NodeIntrinsic(SideEffectFreeWrite64Bit.class)
        public static native void write(long to, long value);

        public static boolean intrinsify(GraphBuilderContext b, ValueNode to, ValueNode value) {
            b.add(SideEffectFreeWriteNode.createWithoutSideEffect(OffsetAddressNode.create(to), PROFILING_LOCATION, value));
            return true;
        }
    }

    /**
     * Node intrinsic for a side-effect-free 64-bit CAS operation on the profiling memory.
     */
    @Node.NodeIntrinsicFactory
    public static class SideEffectFreeCas64Bit {

        @SuppressWarnings("unused")
        @Node.NodeIntrinsic(SideEffectFreeCas64Bit.class)
        public static native boolean casLong(long /* Word */ address, long expectedValue, long newValue);

        public static boolean intrinsify(GraphBuilderContext b, ValueNode address, ValueNode expected, ValueNode newValue) {
            // Side-effect-free like the plain writes, so a lost update from a failed or dropped
            // swap is acceptable in counter data.
            b.addPush(JavaKind.Boolean, LogicCompareAndSwapNode.createWithoutSideEffect(
                    OffsetAddressNode.create(address),
                    expected,
                    newValue,
                    PROFILING_LOCATION));
            return true;
        }
    }

    /**
     * Node intrinsic for a plain 32-bit Compare and Swap operation on the profiling memory, without
     * barriers.
     */
    @Node.NodeIntrinsicFactory
    public static class LogicCompareAndSwapInt {

        @SuppressWarnings("unused")
        @Node.NodeIntrinsic(LogicCompareAndSwapInt.class)
        public static native boolean casInt(long /* Word */ address, int expectedValue, int newValue);

        public static boolean intrinsify(GraphBuilderContext b, ValueNode address, ValueNode expectedValue, ValueNode newValue) {
            // Plain ordering with no barriers: the swap is atomic but orders no other memory
            // access, so it must not be used to publish other data.
            b.addPush(JavaKind.Boolean, new LogicCompareAndSwapNode(
                    OffsetAddressNode.create(address),
                    expectedValue,
                    newValue,
                    PROFILING_LOCATION,
                    BarrierType.NONE,
                    MemoryOrderMode.PLAIN));
            return true;
        }
    }

    public static class ProfilingRuntimeCalls {

        /**
         * Allocate counters memory, or wait for a concurrent call to finish allocating it.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "This method must not have a stack-overflow check as it is used before the thread register is assigned.")
        public static long allocateCountersMemory() {
            // Slot layout: null means unallocated, -1 means allocation in progress, any other
            // value is the base of the striped counter area.
            Pointer pointerToProfilingMemoryBase = OffHeapStorage.singleton().pointerToProfilingMemoryBase().get();
            /*
             * Check whether a concurrently executing allocateCounterMemory() call has completed its
             * memory allocation.
             */
            ComparableWord initialValue = pointerToProfilingMemoryBase.readWordVolatile(0, PROFILING_LOCATION);
            // The marker is -1, a value no allocation returns, so it can share the base slot with
            // null (not yet allocated) and real addresses (published).
            SignedWord initializingMarker = Word.signed(InstrumentationData.POINTER_TO_PROFILING_MEMORY_BASE_INITIALIZING_MARKER_VALUE);
            // A non-null, non-marker value means the memory is already published; the compare and
            // swap below then fails and the wait loop ends at once on that value.
            if (initialValue.notEqual(initializingMarker)) {
                /*
                 * If there is no other execution of allocateCounterMemory() marked incomplete, mark
                 * the current execution as incomplete and proceed with the allocation.
                 */
                if (pointerToProfilingMemoryBase.logicCompareAndSwapWord(0, Word.nullPointer(), initializingMarker, PROFILING_LOCATION)) {
                    /*
                     * Only the execution that won the compare and swap above allocates the memory
                     * for both the striped and the non-striped counters.
                     */
                    long stripedSize = OffHeapStorage.singleton().getStripedProfilingCountersMemorySize().get().read();
                    long nonStripedSize = OffHeapStorage.singleton().getNonStripedProfilingCountersMemorySize().get().read();
                    // The single allocation holds the non-striped counters first and the striped
                    // counters after them, e.g. 64 non-striped bytes plus 256 striped bytes gives
                    // a 320-byte block.
                    long totalSize = nonStripedSize + stripedSize;
                    // calloc zero-fills the block, so every counter starts at zero without a
                    // separate clearing pass; a null result ends the process with exit code 3
                    // rather than returning.
                    PointerBase allocationCounterMemoryAddress = UninstrumentedLibC.calloc(Word.unsigned(1), Word.unsigned(totalSize));
                    if (allocationCounterMemoryAddress.isNull()) {
                        UninstrumentedLibC.exitWithMessage(3, OffHeapStorage.singleton().getAllocationFailedErrorMessage().get());
                    }
                    // Runs before the base is published, while the calling thread still holds the
                    // marker, so the listener must not wait on the base slot.
                    InstrumentationData.singleton().onCounterMemoryAllocated(allocationCounterMemoryAddress, totalSize);

                    /*
                     * Move pointer to allocation memory past the area needed for non-striped
                     * counters.
                     */
                    CLongPointer baseCounterPointer = Word.pointer(allocationCounterMemoryAddress.rawValue() + nonStripedSize);
                    // Publishing the real base replaces the initializing marker, which releases
                    // every thread spinning in the loop below; the listener call above runs before
                    // this, so it finishes before any waiter can see the address.
                    pointerToProfilingMemoryBase.writeWordVolatile(0, baseCounterPointer);
                    /* Return the new baseCounterPointer from the allocateCountersMemory call. */
                    return baseCounterPointer.rawValue();
                }
            }
            /*
             * Wait for the "faster" executing thread to complete the allocation and publish the
             * memory address of the allocated memory.
             */
            while (initializingMarker.equal(pointerToProfilingMemoryBase.readWordVolatile(0, PROFILING_LOCATION))) {
                /* Reduce effects of a busy wait. */
                PauseNode.pause();
            }
            // Reads the slot again after the loop, so the value returned is the published address
            // and never the marker.
            return pointerToProfilingMemoryBase.readWordVolatile(0, PROFILING_LOCATION).rawValue();
        }
    }
}
