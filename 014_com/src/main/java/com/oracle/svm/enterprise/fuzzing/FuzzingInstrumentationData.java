/*
 * Connects native-image fuzzing instrumentation to a sanitizer-coverage C runtime linked
 * statically from the "coverage" library. At build time it creates two C globals: the number of
 * reserved striped counters and an AFL init flag. It also builds ForeignCallNode instances for
 * comparisons, switches and AFL init in compiler graphs. At run time those nodes reach the
 * wrappers in FuzzingRuntimeCalls, which pass operands on to the C functions.
 * onCounterMemoryAllocated then registers the counter block with the runtime as 32-bit guards or
 * 8-bit counters, and can also build an emulated PC table.
 */
package com.oracle.svm.enterprise.fuzzing;

import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.enterprise.core.annotate.ReflectivelyAccessed;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.OffHeapStorage;
import com.oracle.svm.enterprise.profiling.framework.UninstrumentedLibC;
import com.oracle.svm.guest.staging.c.CGlobalData;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.List;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.type.PrimitiveStamp;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.SignExtendNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.vm.ci.meta.JavaConstant;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CLibrary;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CIntPointer;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.impl.Word;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class FuzzingInstrumentationData extends CommonInstrumentationData {

    /**
     * Symbol name of the C global holding the PC table element count.
     */
    @Platforms(Platform.HOSTED_ONLY.class) private static final String PC_TABLE_SIZE = "fuzzing-pc-table-size";
    /**
     * Symbol name of the C global counting calls to the AFL init wrapper.
     */
    @Platforms(Platform.HOSTED_ONLY.class) private static final String AFL_MANUAL_INIT_TRIGGERED = "afl-manual-init-triggered";
    /**
     * Build-time helper for string and array equality tracing, handed out through
     * getMemoryCompare.
     */
    @Platforms(Platform.HOSTED_ONLY.class) private final FuzzingInstrumentationMemoryCompare memoryCompare;
    /**
     * Fixed at build time to the number of reserved striped counter components, so the emulated PC
     * table gets one entry per counter.
     */
    private final CGlobalData<CLongPointer> pcTableElemCountPtr;
    /**
     * When true, onCounterMemoryAllocated builds and registers a PC table after registering the
     * counters.
     */
    private final boolean emulatePcTable;
    /**
     * Starts at 0 and is incremented on each testSetAFLManualInitTriggered call, so only the first
     * call sees 0.
     */
    private final CGlobalData<CIntPointer> aflManualInitTriggeredPtr;

    /**
     * Every binding uses NO_TRANSITION, so the C code runs without a thread-state change; the
     * wrappers are therefore uninterruptible foreign-call targets.
     */
    @CLibrary(value = "coverage", requireStatic = true)
    public static class FuzzingRuntimeCalls {

        @CFunction(value = "__afl_manual_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void aflManualInit();

        @CFunction(value = "__sanitizer_cov_trace_pc_guard", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTracePcGuard(CIntPointer guard);

        @CFunction(value = "__sanitizer_cov_trace_pc_guard_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTracePcGuardInit(CIntPointer guardStart, CIntPointer guardEnd);

        @CFunction(value = "__sanitizer_cov_8bit_counters_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCov8BitCountersInit(PointerBase start, PointerBase end);

        @CFunction(value = "__sanitizer_cov_pcs_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovPcsInit(PointerBase start, PointerBase end);

        @CFunction(value = "__sanitizer_cov_trace_cmp1", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceCmp1(char arg1, char arg2);

        @CFunction(value = "__sanitizer_cov_trace_cmp2", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceCmp2(short arg1, short arg2);

        @CFunction(value = "__sanitizer_cov_trace_cmp4", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceCmp4(int arg1, int arg2);

        @CFunction(value = "__sanitizer_cov_trace_cmp8", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceCmp8(long arg1, long arg2);

        @CFunction(value = "__sanitizer_cov_trace_const_cmp1", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceConstCmp1(char arg1, char arg2);

        @CFunction(value = "__sanitizer_cov_trace_const_cmp2", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceConstCmp2(short arg1, short arg2);

        @CFunction(value = "__sanitizer_cov_trace_const_cmp4", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceConstCmp4(int arg1, int arg2);

        @CFunction(value = "__sanitizer_cov_trace_const_cmp8", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceConstCmp8(long arg1, long arg2);

        @CFunction(value = "__sanitizer_cov_trace_switch", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceSwitch(long val, CLongPointer cases);

        /**
         * Target of the call that foreignCalls adds for 32-bit counters; it passes the address of
         * one guard word to the runtime.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        static void tracePCGuardForeignCall(CIntPointer guard) {
            sanitizerCovTracePcGuard(guard);
        }

        /**
         * The comparison wrappers below pass operands of matching width straight through; graph
         * nodes reach them through descriptors chosen by operand size and constness.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp1(char a, char b) {
            sanitizerCovTraceCmp1(a, b);
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp2(short a, short b) {
            sanitizerCovTraceCmp2(a, b);
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp4(int a, int b) {
            sanitizerCovTraceCmp4(a, b);
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp8(long a, long b) {
            sanitizerCovTraceCmp8(a, b);
        }

        /**
         * In the const variants the first argument is the constant, because traceCmpForeignCall
         * swaps the operands when y is constant.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp1(char a, char b) {
            sanitizerCovTraceConstCmp1(a, b);
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp2(short a, short b) {
            sanitizerCovTraceConstCmp2(a, b);
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp4(int a, int b) {
            sanitizerCovTraceConstCmp4(a, b);
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp8(long a, long b) {
            sanitizerCovTraceConstCmp8(a, b);
        }

        /**
         * Floats are traced as integer comparisons of their bit patterns; Float.floatToIntBits
         * maps every NaN to a single pattern.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp4Float(float a, float b) {
            sanitizerCovTraceCmp4(Float.floatToIntBits(a), Float.floatToIntBits(b));
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp4Float(float a, float b) {
            sanitizerCovTraceConstCmp4(Float.floatToIntBits(a), Float.floatToIntBits(b));
        }

        /**
         * Doubles are traced as 8-byte comparisons of Double.doubleToRawLongBits, which keeps NaN
         * payload bits as they are.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp8Double(double a, double b) {
            sanitizerCovTraceCmp8(Double.doubleToRawLongBits(a), Double.doubleToRawLongBits(b));
        }

        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp8Double(double a, double b) {
            sanitizerCovTraceConstCmp8(Double.doubleToRawLongBits(a), Double.doubleToRawLongBits(b));
        }

        /**
         * The second argument points to the case table laid out by traceSwitchForeignCall.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceSwitch(long a, CLongPointer b) {
            sanitizerCovTraceSwitch(a, b);
        }

        /**
         * The counter check makes only the first call reach __afl_manual_init; later calls just
         * bump the counter.
         */
        @ReflectivelyAccessed
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void callAFLManualInit() {
            if (FuzzingInstrumentationData.testSetAFLManualInitTriggered()) {
                aflManualInit();
            }
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static boolean testSetAFLManualInitTriggered() {
        // The read and the following write are two separate steps on a plain C global, not one
        // atomic update.
        int aflManualInitTriggered = singleton().aflManualInitTriggeredPtr.get().read();
        singleton().aflManualInitTriggeredPtr.get().write(aflManualInitTriggered + 1);
        // Returns true only when the stored value was 0 before this call, which for a fresh image
        // is the first call.
        return aflManualInitTriggered == 0;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public FuzzingInstrumentationMemoryCompare getMemoryCompare() {
        return memoryCompare;
    }

    /**
     * Folded to a constant when compiled; the singleton is registered under the
     * InstrumentationData key and cast back here.
     */
    @Fold
    public static FuzzingInstrumentationData singleton() {
        return (FuzzingInstrumentationData) ImageSingletons.lookup(InstrumentationData.class);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public FuzzingInstrumentationData(boolean emulatePcTable, FuzzingInstrumentationMemoryCompare memoryCompare, OffHeapStorage storage) {
        super(storage);
        this.emulatePcTable = emulatePcTable;
        // Only striped counters are expected, so the striped total below covers all reserved
        // counters.
        assert storage.getTotalNumberOfReservedNonStripedCounterComponents() == 0 : "Fuzzing does not employ non-striped counters at the moment";

        long totalNumberOfReservedCounterComponents = storage.getTotalNumberOfReservedStripedCounterComponents();
        // The count is baked into the image as a word-sized C global because the runtime code that
        // builds the PC table cannot see hosted state.
        this.pcTableElemCountPtr = CGlobalDataFactory.createWord(Word.signed(totalNumberOfReservedCounterComponents), PC_TABLE_SIZE);

        this.aflManualInitTriggeredPtr = CGlobalDataFactory.createWord(Word.signed(0), AFL_MANUAL_INIT_TRIGGERED);
        this.memoryCompare = memoryCompare;
    }

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls() {
        // The 32-bit branch adds to the list that super returns, not to a copy made here.
        List<SnippetRuntime.SubstrateForeignCallDescriptor> superForeignCalls = super.foreignCalls();
        List<SnippetRuntime.SubstrateForeignCallDescriptor> results = null;

        // 8-bit counters are updated inline and need no call beyond what super provides.
        if (storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits8) {
            results = superForeignCalls;
        } else if (storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits32) {
            // 32 bit counters are guards traced through a foreign call
            results = superForeignCalls;
            results.add(FuzzingForeignCalls.getTracePcGuardCall());
        } else {
            // Only 8-bit and 32-bit counter widths are accepted; any other width stops the build.
            throw VMError.shouldNotReachHere("Illegal fuzzing counter size");
        }

        return results;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static ForeignCallNode traceCmpForeignCall(StructuredGraph graph, ValueNode x, ValueNode y) {
        // Operand widths come from the stamps, so they must be primitive stamps.
        int xBits = PrimitiveStamp.getBits(x.stamp(NodeView.DEFAULT));
        int yBits = PrimitiveStamp.getBits(y.stamp(NodeView.DEFAULT));
        // Example: 32 bits gives 1 + 31/8 = 4, 33 bits gives 1 + 32/8 = 5, and 64 bits gives 1 +
        // 63/8 = 8.
        int xBytes = 1 + (xBits - 1) / Byte.SIZE; // rounds up to whole bytes
        int yBytes = 1 + (yBits - 1) / Byte.SIZE;
        // Operands must be at least 4 bytes wide and equal in width, and if x is constant then y
        // must be too, so any constant sits in y.
        assert xBytes >= 4;
        assert xBytes == yBytes;
        assert !x.isConstant() || y.isConstant();
        // The descriptor depends on byte width, on whether the operands are floating point, and on
        // whether y is constant; a null result means there is no traced call.
        SnippetRuntime.SubstrateForeignCallDescriptor fCallDescriptor = FuzzingForeignCalls.getTraceCmpForeignCallDescriptor(xBytes, x.getStackKind().isNumericFloat(), y.isConstant());
        if (fCallDescriptor != null) {
            if (y.isConstant()) {
                // The constant goes first to match the argument order of the const comparison
                // wrappers.
                return graph.add(new ForeignCallNode(fCallDescriptor, new ValueNode[]{y, x}));
            }
            return graph.add(new ForeignCallNode(fCallDescriptor, new ValueNode[]{x, y}));
        }
        // Returns null when no descriptor matched, and callers must then skip tracing.
        return null;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static ForeignCallNode traceSwitchForeignCall(StructuredGraph graph, ValueNode condValue, List<JavaConstant> caseValues) {
        SubstrateTarget target = SubstrateTarget.singleton();
        int valueBits = PrimitiveStamp.getBits(condValue.stamp(NodeView.DEFAULT));
        // The switch trace takes a 64-bit value, so narrower values are sign-extended and 64-bit
        // values pass through unchanged.
        ValueNode valueArgument = valueBits == 64 ? condValue : graph.addOrUnique(SignExtendNode.create(condValue, 64, NodeView.DEFAULT));
        // The table holds the case count, the bit width of the original value, and one slot per
        // case value; e.g. 3 cases on an 8-byte word give (2 + 3) * 8 = 40 bytes.
        int numBytesCaseArray = (2 + caseValues.size()) * target.wordSize;
        // The buffer uses the target's byte order so the C runtime reads the values correctly.
        ByteBuffer buffer = ByteBuffer.allocate(numBytesCaseArray).order(target.arch.getByteOrder());
        LongBuffer bufAsLong = buffer.asLongBuffer();
        bufAsLong.put(0, caseValues.size());
        bufAsLong.put(1, valueBits);
        // Case values start at slot 2, after the count and the width.
        for (int i = 0; i < caseValues.size(); i++) {
            bufAsLong.put(i + 2, caseValues.get(i).asLong());
        }
        // Each switch gets its own constant data blob in the image.
        CGlobalData<CLongPointer> caseValuesBuffer = CGlobalDataFactory.createBytes(buffer::array);
        // Registering the blob makes sure it is emitted, and its address is then loaded into the
        // graph as the second call argument.
        CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(caseValuesBuffer);
        ValueNode caseValuesAddressNode = graph.unique(new CGlobalDataLoadAddressNode(info));
        return graph.add(new ForeignCallNode(FuzzingForeignCalls.TRACE_SWITCH, new ValueNode[]{valueArgument, caseValuesAddressNode}));
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static ForeignCallNode aflManualInitForeignCall(StructuredGraph graph) {
        // Takes no arguments; the wrapper guards with testSetAFLManualInitTriggered so that only
        // one call reaches AFL.
        return graph.add(new ForeignCallNode(FuzzingForeignCalls.MANUAL_AFL_INIT, new ValueNode[]{}));
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void onCounterMemoryAllocated(PointerBase allocationCounterMemoryAddress, long size) {
        FuzzingInstrumentationData instrumentationData = singleton();
        if (instrumentationData.storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits32) {
            // The end pointer is start plus size bytes, the exclusive end of the block, for both
            // counter widths.
            CIntPointer endPointer = Word.pointer(allocationCounterMemoryAddress.rawValue() + size);
            FuzzingRuntimeCalls.sanitizerCovTracePcGuardInit((CIntPointer) allocationCounterMemoryAddress, endPointer);
        } else if (instrumentationData.storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits8) {
            PointerBase endPointer = Word.pointer(allocationCounterMemoryAddress.rawValue() + size);
            FuzzingRuntimeCalls.sanitizerCov8BitCountersInit(allocationCounterMemoryAddress, endPointer);
        } else {
            throw VMError.shouldNotReachHere("Fuzzing instrumentation only supports 8 and 32 bits counters");
        }

        if (instrumentationData.emulatePcTable) {
            long pcTableElemCount = instrumentationData.pcTableElemCountPtr.get().read();
            // Each table entry takes two words; the first holds the counter index and the second
            // is left at zero.
            long pcTableElemSize = 2L * SubstrateTarget.getWordSize();
            CLongPointer pcTableAddress = UninstrumentedLibC.calloc(Word.unsigned(pcTableElemCount), Word.unsigned(pcTableElemSize));
            if (pcTableAddress.isNull()) {
                // Allocation failure ends the process with exit code 3 and the storage's
                // allocation-failure message.
                UninstrumentedLibC.exitWithMessage(3, (CCharPointer) OffHeapStorage.singleton().getAllocationFailedErrorMessage().get());
            }

            for (int i = 0; i < pcTableElemCount; i++) {
                // Long slot 2*i is the first word of entry i, so entries read (0,0), (1,0), (2,0)
                // and so on; calloc already zeroed the second words.
                pcTableAddress.write(2 * i, i);
            }

            // Converts the table's byte size to a long index; e.g. 100 entries of 16 bytes give
            // 1600 / 8 = 200, so end lies 1600 bytes past the start.
            long endOffsetLong = pcTableElemSize * pcTableElemCount / 8;
            CLongPointer end = pcTableAddress.addressOf(Word.signed(endOffsetLong));
            FuzzingRuntimeCalls.sanitizerCovPcsInit(pcTableAddress, end);
        }
    }
}
