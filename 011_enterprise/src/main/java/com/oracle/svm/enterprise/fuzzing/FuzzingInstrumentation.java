/*
 * Acts as the InstrumentationData image singleton for fuzzing coverage and comparison tracing. At
 * build time it keeps the call factory and adds the PC-guard descriptor when counters are 32 bits.
 * It also builds foreign call nodes for numeric comparisons, switches and manual initialisation;
 * those calls reach the forwarding targets in SanitizerCoverageLib. At run time, once counter
 * memory exists, onCounterMemoryAllocated registers that memory with the init hook matching the
 * counter width, and can build a PC table. Two C global words link the phases: the PC-table size,
 * fixed at build time, and a counter that lets manual initialisation happen once.
 */
package com.oracle.svm.enterprise.fuzzing;

import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.annotate.ExternallyManagedField;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.UninstrumentedLibC;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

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
import jdk.graal.compiler.word.Word;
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

/**
 * Implements the ImageSingleton API for managing the fuzzing instrumentation.
 */
public class FuzzingInstrumentation extends CommonInstrumentationData {
    /**
     * Exists only in the image builder, so run-time code must not read it.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private final FuzzingCallFactory callFactory;

    /**
     * Read at run time by onCounterMemoryAllocated to decide whether a PC table is allocated and
     * registered.
     */
    private final boolean usePcTable;
    /**
     * C global word set at construction to the storage's count of reserved counter components. At
     * run time it is read back as the number of PC-table entries.
     */
    private final CGlobalData<CLongPointer> pcTableSize;
    /**
     * C global word that starts at 0 and is increased by every triggerManualInitOnce call.
     */
    private final CGlobalData<CIntPointer> manualInitTriggered;

    @Fold
    public static FuzzingInstrumentation singleton() {
        return (FuzzingInstrumentation) ImageSingletons.lookup(InstrumentationData.class);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public FuzzingCallFactory getCallFactory() {
        return callFactory;
    }

    /**
     * Names under which the two C global words are created.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private static final String pcTableSizeSymbol = "fuzzing" + "-pc-table-size";
    @Platforms(Platform.HOSTED_ONLY.class)
    private static final String manualInitSymbol = "afl" + "-manual-init-triggered";

    /**
     * pcTableSize captures the reserved component count at this moment. Counter components
     * reserved after construction are therefore not reflected in the PC-table size.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public FuzzingInstrumentation(boolean usePcTable, FuzzingCallFactory callFactory, InstrumentationData.OffHeapStorage storage) {
        super(storage);
        this.usePcTable = usePcTable;
        this.pcTableSize = CGlobalDataFactory.createWord(Word.signed(storage.getTotalNumberOfReservedCounterComponents()), pcTableSizeSymbol);
        this.manualInitTriggered = CGlobalDataFactory.createWord(Word.signed(0), manualInitSymbol);
        this.callFactory = callFactory;
    }

    /**
     * Extends the base class's list in place, so that list must be mutable. 8-bit counters add
     * nothing, 32-bit counters add the PC-guard descriptor, and any other width stops the image
     * build.
     */
    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls() {
        List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCalls = super.foreignCalls();

        if (storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits8) {
            // No additional foreign call for 8 bits counters
        } else if (storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits32) {
            foreignCalls.add(CmpLogDescriptors.getPCGuardDescriptor());
        } else {
            throw VMError.shouldNotReachHere("Illegal fuzzing counter size");
        }

        return foreignCalls;
    }

    @CLibrary(value = "coverage", requireStatic = true)
    public static class SanitizerCoverageLib {
        /* Sanitizer Coverage Hooks */
        @CFunction(value = "__afl_manual_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void aflManualInit();

        /**
         * Takes a pointer to one 32-bit guard inside the counter memory.
         */
        @CFunction(value = "__sanitizer_cov_trace_pc_guard", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTracePcGuard(CIntPointer guard);

        /**
         * Receives the start and one-past-the-end of the 32-bit guard region.
         * onCounterMemoryAllocated calls it.
         */
        @CFunction(value = "__sanitizer_cov_trace_pc_guard_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTracePcGuardInit(CIntPointer start, CIntPointer stop);

        /**
         * Receives the start and one-past-the-end of the 8-bit counter region.
         * onCounterMemoryAllocated calls it.
         */
        @CFunction(value = "__sanitizer_cov_8bit_counters_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCov8BitCountersInit(PointerBase start, PointerBase end);

        /**
         * Receives the bounds of the PC table built in onCounterMemoryAllocated, whose entries are
         * two words each.
         */
        @CFunction(value = "__sanitizer_cov_pcs_init", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovPcsInit(PointerBase start, PointerBase end);
        /* CMP Log Hooks */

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

        /**
         * cases points at the table createSwitchCall builds: count, key bits, then the case values
         * as longs.
         */
        @CFunction(value = "__sanitizer_cov_trace_switch", transition = CFunction.Transition.NO_TRANSITION)
        private static native void sanitizerCovTraceSwitch(long arg1, CLongPointer cases);

        /* Sanitizer Coverage Definitions */
        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        static void tracePCGuardForeignCall(CIntPointer guard) {
            sanitizerCovTracePcGuard(guard);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp1(char arg1, char arg2) {
            sanitizerCovTraceCmp1(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp2(short arg1, short arg2) {
            sanitizerCovTraceCmp2(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp4(int arg1, int arg2) {
            sanitizerCovTraceCmp4(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp8(long arg1, long arg2) {
            sanitizerCovTraceCmp8(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp1(char arg1, char arg2) {
            sanitizerCovTraceConstCmp1(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp2(short arg1, short arg2) {
            sanitizerCovTraceConstCmp2(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp4(int arg1, int arg2) {
            sanitizerCovTraceConstCmp4(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp8(long arg1, long arg2) {
            sanitizerCovTraceConstCmp8(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp4Float(float arg1, float arg2) {
            // Floats are traced by their bit patterns. floatToIntBits collapses every NaN to one
            // canonical pattern, and 1.0f becomes 0x3f800000.
            sanitizerCovTraceCmp4(Float.floatToIntBits(arg1),
                            Float.floatToIntBits(arg2));
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp4Float(float arg1, float arg2) {
            sanitizerCovTraceConstCmp4(Float.floatToIntBits(arg1),
                            Float.floatToIntBits(arg2));
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceCmp8Double(double arg1, double arg2) {
            // Doubles use doubleToRawLongBits, which keeps NaN payloads, unlike the float variants
            // above.
            sanitizerCovTraceCmp8(Double.doubleToRawLongBits(arg1),
                            Double.doubleToRawLongBits(arg2));
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceConstCmp8Double(double arg1, double arg2) {
            sanitizerCovTraceConstCmp8(Double.doubleToRawLongBits(arg1),
                            Double.doubleToRawLongBits(arg2));
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void traceSwitch(long arg1, CLongPointer arg2) {
            sanitizerCovTraceSwitch(arg1, arg2);
        }

        @ExternallyManagedField
        @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
        @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
        private static void callAFLManualInit() {
            // Only the first call sees the counter at 0, so the native initialisation runs once.
            // Later calls return without doing anything.
            if (triggerManualInitOnce()) {
                aflManualInit();
            }
        }
    }

    /**
     * Emits a foreign call to the comparison hook matching the width and kind of the compared
     * values. A constant operand is passed first.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static ForeignCallNode createCompareCall(StructuredGraph graph, ValueNode x, ValueNode y) {
        // Operand widths come from the stamps, so both values must have primitive stamps.
        int xBits = PrimitiveStamp.getBits(x.stamp(NodeView.DEFAULT));
        int yBits = PrimitiveStamp.getBits(y.stamp(NodeView.DEFAULT));
        // Rounds bits up to whole bytes: 32 bits gives 1+31/8 = 4, 33 gives 5 and 64 gives 8.
        int xBytes = 1 + ((xBits - 1) / 8);
        int yBytes = 1 + ((yBits - 1) / 8);
        // Operands narrower than 4 bytes are expected to arrive already widened.
        assert xBytes >= 4;

        assert xBytes == yBytes;

        // If x is constant then y must be too, so a single constant operand always sits in y.
        assert !x.isConstant() || y.isConstant();
        // The hook is chosen by byte width, by whether x is a float kind, and by whether y is
        // constant; x's kind is taken to stand for both operands.
        SnippetRuntime.SubstrateForeignCallDescriptor descriptor = CmpLogDescriptors.selectCmpLogDescriptor(
                        xBytes,
                        x.getStackKind().isNumericFloat(),
                        y.isConstant());

        // A null result means no hook matches, and the caller must handle that null return.
        if (descriptor != null) {
            // When both operands are constants, this branch also swaps them.
            if (y.isConstant()) {
                return graph.add(new ForeignCallNode(descriptor, y, x));
            } else {
                return graph.add(new ForeignCallNode(descriptor, x, y));
            }
        }

        // No descriptor matches these operands
        return null;
    }

    /**
     * Emits a foreign call to the switch hook, passing the key widened to 64 bits and a table
     * holding the case count, the key size in bits and the case values.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static ForeignCallNode createSwitchCall(StructuredGraph graph, ValueNode key, List<JavaConstant> caseValues) {
        SubstrateTargetDescription target = ConfigurationValues.getTarget();

        // The original key width is kept here and later written into the table header, so the
        // runtime still knows the width after the key is widened.
        int tracedBits = PrimitiveStamp.getBits(key.stamp(NodeView.DEFAULT));

        ValueNode tracedArgument;
        // 64-bit keys are passed unchanged. Any narrower key goes through SignExtendNode, so
        // negative values keep their sign.
        if (tracedBits == 64) {
            tracedArgument = key;
        } else {
            // Smaller keys are sign-extended to 64 bits
            tracedArgument = graph.addOrUnique(SignExtendNode.create(key, 64, NodeView.DEFAULT));
        }

        // Build the table of case values for the runtime
        ByteBuffer byteBuffer = ByteBuffer.allocate((2 + caseValues.size()) * target.wordSize).order(target.arch.getByteOrder());
        // The table is written as longs in the target's byte order, so the runtime reads native
        // 64-bit values. For example, an int key with cases 1, 5 and 9 gives [3, 32, 1, 5, 9] in a
        // (2+3)*wordSize byte buffer.
        LongBuffer longBuffer = byteBuffer.asLongBuffer();
        // [0] Header contains switch case count
        longBuffer.put(0, caseValues.size());
        // [1] Header contains switch key size
        longBuffer.put(1, tracedBits);

        // Case values start at slot 2, after the two header slots.
        for (int i = 0; i < caseValues.size(); ++i) {
            longBuffer.put(i + 2, caseValues.get(i).asLong());
        }

        // Each switch gets its own global data blob, and the supplier hands over the buffer's
        // backing array.
        CGlobalData<?> caseValuesData = CGlobalDataFactory.createBytes(byteBuffer::array);
        // The blob is registered so it is emitted into the image. If it is already registered, the
        // existing info is returned.
        CGlobalDataInfo caseTableReference = CGlobalDataFeature.singleton().registerAsAccessedOrGet(caseValuesData);
        // graph.unique reuses an identical address node if the graph already has one.
        ValueNode caseTableNode = graph.unique(new CGlobalDataLoadAddressNode(caseTableReference));

        // The call receives the widened key and the table address, in the order traceSwitch
        // declares them.
        return graph.add(new ForeignCallNode(
                        CmpLogDescriptors.traceSwitchDescriptor,
                        tracedArgument,
                        caseTableNode));
    }

    /**
     * Emits a foreign call that triggers the AFL manual initialization.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static ForeignCallNode createPlainForeignCall(StructuredGraph graph) {
        // The call has no arguments. Repeated executions are harmless because callAFLManualInit
        // checks triggerManualInitOnce.
        return graph.add(new ForeignCallNode(CmpLogDescriptors.callAFLManualInitDescriptor));
    }

    /**
     * Runs once counter memory exists. It reads its settings through singleton(), the folded
     * constant, rather than through this.
     */
    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void onCounterMemoryAllocated(PointerBase counters) {
        FuzzingInstrumentation self = singleton();

        // This value is added to the raw address as a byte count, so the computed end pointers are
        // one past the end. For example, counters at 0x1000 with size 64 give a stop address of
        // 0x1040, which covers sixteen 32-bit guards.
        long countersCount = ((CLongPointer) InstrumentationData.OffHeapStorage.singleton().getProfilingCountersMemorySize().get()).read();
        // The init hook must match the counter width chosen for foreignCalls. Any other width
        // stops with an error at run time.
        if (self.storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits32) {
            /* The guards span the whole counters memory. */
            CIntPointer countersStart = (CIntPointer) counters;
            CIntPointer countersStop = (CIntPointer) Word.pointer(counters.rawValue() + countersCount);
            SanitizerCoverageLib.sanitizerCovTracePcGuardInit(countersStart, countersStop);
        } else if (self.storage.counterWordSize() == InstrumentationData.CounterWordSize.Bits8) {
            SanitizerCoverageLib.sanitizerCov8BitCountersInit(counters, Word.pointer(counters.rawValue() + countersCount));
        } else {
            throw VMError.shouldNotReachHere("Fuzzing instrumentation only supports 8 and 32 bits counters");
        }

        if (self.usePcTable) {
            // Gives the entry count stored at build time.
            long pcTableSize = ((CLongPointer) self.pcTableSize.get()).read();
            // Each entry is two words, for example 16 bytes when the word size is 8.
            long enrtrySize = 2 * ConfigurationValues.getTarget().wordSize;
            // calloc zeroes every entry, so only the first word of each entry needs to be written.
            CLongPointer pcTable = (CLongPointer) UninstrumentedLibC.calloc(Word.unsigned(pcTableSize), Word.unsigned(enrtrySize));

            // An allocation failure ends the process with status 3 and the shared
            // allocation-failed message.
            if (pcTable.isNull()) {
                UninstrumentedLibC.exitWithMessage(3, (CCharPointer) InstrumentationData.OffHeapStorage.singleton().getAllocationFailedErrorMessage().get());
            }

            // The index is counted in longs, so entry i starts at long 2*i.
            for (int i = 0; i < pcTableSize; i++) {
                // Writes i into the first word of entry i, so every entry gets a distinct value.
                pcTable.write(2 * i, i);
            }

            // The end bound is a long index: entrySize*count/8. For example, 16-byte entries times
            // 10 entries / 8 = 20 longs, which is 160 bytes past the start, one past the last
            // entry.
            SanitizerCoverageLib.sanitizerCovPcsInit(pcTable, pcTable.addressOf(Word.signed(enrtrySize * pcTableSize / 8)));
        }
    }

    /**
     * Reads the counter and stores the value plus one, then reports whether the read value was 0.
     * The first call therefore returns true, and every later call sees 1 or more and returns
     * false.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static boolean triggerManualInitOnce() {
        CIntPointer manualInitTriggered = (CIntPointer) singleton().manualInitTriggered.get();
        int value = manualInitTriggered.read();
        manualInitTriggered.write(value + 1);
        return value == 0;
    }
}
