/*
 * Holds, only while the native image is being built, the foreign-call descriptors that fuzzing
 * instrumentation plants in compiled code: one for program-counter edge guards, a family for
 * comparison tracing split by operand width, float or integer kind and constant operand, one for
 * switches, two for array and string compares, and one for manual init. Each descriptor is looked
 * up once, by method name, when the class initializes, through SnippetRuntime.findForeignCall and
 * marked as having side effects. Callers reach them only through the static getters, and
 * getTraceCmpForeignCallDescriptor picks a single comparison descriptor from the operand shape.
 */
package com.oracle.svm.enterprise.fuzzing;

import static jdk.graal.compiler.core.common.spi.ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT;

import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationData.FuzzingRuntimeCalls;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.shared.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
public class FuzzingForeignCalls {
    /**
     * Every descriptor here except MANUAL_AFL_INIT names InstrumentationData.PROFILING_LOCATION as
     * the memory location it touches, so the compiler will not move reads or writes of that
     * location across these calls.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_PC_GUARD
            = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "tracePCGuardForeignCall", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);

    /*
     * Data-flow tracing foreign call descriptors.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP1 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceCmp1", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP2 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceCmp2", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP4 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceCmp4", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP8 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceCmp8", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);

    /**
     * The CONST variants are chosen when constOp is true, keeping comparisons against a constant
     * operand apart from comparisons of two runtime values.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CONST_CMP1 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceConstCmp1", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CONST_CMP2 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceConstCmp2", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CONST_CMP4 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceConstCmp4", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CONST_CMP8 = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceConstCmp8", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);

    /**
     * Floats share the 4-byte slot and doubles the 8-byte slot in
     * getTraceCmpForeignCallDescriptor, with isFloat choosing these over the integer variants.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP_FLOAT = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceCmp4Float", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CONST_CMP_FLOAT = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceConstCmp4Float", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);

    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP_DOUBLE = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceCmp8Double", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CONST_CMP_DOUBLE = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
                    "traceConstCmp8Double", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);

    /**
     * TRACE_SWITCH is listed in FOREIGN_CALLS_CMP but getTraceCmpForeignCallDescriptor never
     * returns it, so switch instrumentation must take it from the field directly.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_SWITCH = SnippetRuntime.findForeignCall(FuzzingRuntimeCalls.class,
            "traceSwitch", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);

    /**
     * Looked up against the nested AFL snippet class, not FuzzingRuntimeCalls, so the
     * traceCmpArray and traceCmpString methods must exist there.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP_Array_AFL = SnippetRuntime.findForeignCall(FuzzingInstrumentationMemoryCompareAFL.CmplogTracingSnippetsAFL.class,
                    "traceCmpArray", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor TRACE_CMP_String_AFL = SnippetRuntime.findForeignCall(FuzzingInstrumentationMemoryCompareAFL.CmplogTracingSnippetsAFL.class,
            "traceCmpString", HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);

    /**
     * The empty LocationIdentity array declares that this call touches no tracked memory location,
     * unlike every other descriptor in this class.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor MANUAL_AFL_INIT = SnippetRuntime.findForeignCall(FuzzingInstrumentationData.FuzzingRuntimeCalls.class,
            "callAFLManualInit", HAS_SIDE_EFFECT, new LocationIdentity[]{});

    protected static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALL_DESCRIPTORS_AFL = {
            FuzzingForeignCalls.TRACE_CMP_Array_AFL,
            FuzzingForeignCalls.TRACE_CMP_String_AFL
    };

    /**
     * Holds thirteen entries: the twelve comparison variants plus TRACE_SWITCH.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS_CMP = {
            TRACE_CMP1, TRACE_CMP2, TRACE_CMP4, TRACE_CMP8,
            TRACE_CONST_CMP1, TRACE_CONST_CMP2, TRACE_CONST_CMP4, TRACE_CONST_CMP8,
            TRACE_CMP_FLOAT, TRACE_CONST_CMP_FLOAT,
            TRACE_CMP_DOUBLE, TRACE_CONST_CMP_DOUBLE,
            TRACE_SWITCH};

    public static SnippetRuntime.SubstrateForeignCallDescriptor getTracePcGuardCall(){
        return  TRACE_PC_GUARD;
    }

    public static List<SnippetRuntime.SubstrateForeignCallDescriptor> getTraceDataFlowCalls(){
        // Wraps the array in a new ArrayList, so a caller may add to or remove from the returned
        // list without changing FOREIGN_CALLS_CMP.
        return new ArrayList<>(Arrays.asList(FOREIGN_CALLS_CMP));
    }

    public static SnippetRuntime.SubstrateForeignCallDescriptor getAFLManualInitDescriptor() {return MANUAL_AFL_INIT;}

    /**
     * Maps operand width in bytes, float kind and constant operand to a descriptor; for example
     * bytes = 8, isFloat = true, constOp = true gives TRACE_CONST_CMP_DOUBLE, and bytes = 4,
     * isFloat = false, constOp = false gives TRACE_CMP4.
     */
    protected static SnippetRuntime.SubstrateForeignCallDescriptor getTraceCmpForeignCallDescriptor(int bytes, boolean isFloat, boolean constOp) {
        switch (bytes) {
            case 1:
                // One- and two-byte operands have no float form; when assertions are off, a true
                // isFloat is simply ignored and the integer variant comes back.
                assert !isFloat;
                return constOp ? TRACE_CONST_CMP1 : TRACE_CMP1;
            case 2:
                assert !isFloat;
                return constOp ? TRACE_CONST_CMP2 : TRACE_CMP2;
            case 4:
                if (isFloat) {
                    return constOp ? TRACE_CONST_CMP_FLOAT : TRACE_CMP_FLOAT;
                } else {
                    return constOp ? TRACE_CONST_CMP4 : TRACE_CMP4;
                }
            case 8:
                if (isFloat) {
                    return constOp ? TRACE_CONST_CMP_DOUBLE : TRACE_CMP_DOUBLE;
                } else {
                    return constOp ? TRACE_CONST_CMP8 : TRACE_CMP8;
                }
            // Any width other than 1, 2, 4 or 8, such as 16 or 0, only logs a message and returns
            // null, so callers must check for null before emitting a call.
            default:
                LogUtils.info("No cmp log for size %d", bytes);
                return null;
        }
    }
}
