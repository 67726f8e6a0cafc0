/*
 * Looks up, once when the class is initialized, the foreign-call descriptors for the coverage and
 * comparison-logging hooks, and hands them to the build-time instrumentation. Each descriptor is
 * resolved by method name on its hook class through SnippetRuntime.findForeignCall and marked as
 * having side effects. All but the manual-init descriptor are also tied to
 * InstrumentationData.PROFILING_LOCATION. Callers either take the fixed groups, for example to
 * register them, or call selectCmpLogDescriptor to pick one hook from the compared value's width,
 * whether it is floating point and whether one side is constant.
 */
package com.oracle.svm.enterprise.fuzzing;

import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Restricted to the image builder, so these lookups run while the image is built and the class is
 * not usable in the built image.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class CmpLogDescriptors {
    /**
     * This descriptor is in neither array below, so getPCGuardDescriptor is the only way to reach
     * it.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor tracePCGuardDescriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "tracePCGuardForeignCall", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    /**
     * Each integer width has a plain and a Const variant, and selectCmpLogDescriptor picks between
     * them with its isConstant flag.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmp1Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceCmp1", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmp2Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceCmp2", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmp4Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceCmp4", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmp8Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceCmp8", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceConstCmp1Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceConstCmp1", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceConstCmp2Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceConstCmp2", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceConstCmp4Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceConstCmp4", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceConstCmp8Descriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceConstCmp8", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    /**
     * Floating-point variants exist only for widths 4 and 8, which are the only widths where
     * selectCmpLogDescriptor honours isFloat.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmp4FloatDescriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceCmp4Float", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceConstCmp4FloatDescriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceConstCmp4Float", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmp8DoubleDescriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceCmp8Double", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    private static final SnippetRuntime.SubstrateForeignCallDescriptor traceConstCmp8DoubleDescriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceConstCmp8Double", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    /**
     * The switch hook is listed in cmpLogDescriptors but selectCmpLogDescriptor never returns it,
     * so code in the same package has to use this field directly.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor traceSwitchDescriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "traceSwitch", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    /**
     * The array and string hooks are resolved on CmpLogHooks rather than on SanitizerCoverageLib,
     * and they are grouped only in arrayAndStringCmpDescriptors.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmpArrayDescriptor = SnippetRuntime
                    .findForeignCall(DefaultFuzzingCallFactory.CmpLogHooks.class, "traceCmpArray", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor traceCmpStringDescriptor = SnippetRuntime
                    .findForeignCall(DefaultFuzzingCallFactory.CmpLogHooks.class, "traceCmpString", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, InstrumentationData.PROFILING_LOCATION);
    /**
     * Unlike every other lookup here, this one passes no location identity.
     */
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor callAFLManualInitDescriptor = SnippetRuntime
                    .findForeignCall(FuzzingInstrumentation.SanitizerCoverageLib.class, "callAFLManualInit", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT);
    protected static final SnippetRuntime.SubstrateForeignCallDescriptor[] arrayAndStringCmpDescriptors = {traceCmpArrayDescriptor, traceCmpStringDescriptor};
    /**
     * Holds 13 entries: eight integer hooks, four float/double hooks and the switch hook. The PC
     * guard, array, string and manual-init descriptors are left out.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor[] cmpLogDescriptors = {traceCmp1Descriptor, traceCmp2Descriptor, traceCmp4Descriptor, traceCmp8Descriptor,
                    traceConstCmp1Descriptor, traceConstCmp2Descriptor, traceConstCmp4Descriptor, traceConstCmp8Descriptor, traceCmp4FloatDescriptor,
                    traceConstCmp4FloatDescriptor, traceCmp8DoubleDescriptor, traceConstCmp8DoubleDescriptor, traceSwitchDescriptor};

    public static SnippetRuntime.SubstrateForeignCallDescriptor getPCGuardDescriptor() {
        return tracePCGuardDescriptor;
    }

    /**
     * Wraps the array in a new ArrayList on each call. A bare Arrays.asList view would write
     * through to the shared static array if a caller changed it, and it could not grow.
     */
    public static List<SnippetRuntime.SubstrateForeignCallDescriptor> getCmpLogDescriptors() {
        return new ArrayList<>(Arrays.asList(cmpLogDescriptors));
    }

    public static SnippetRuntime.SubstrateForeignCallDescriptor getAFLManualInitDescriptor() {
        return callAFLManualInitDescriptor;
    }

    /**
     * Maps the comparison's width in bytes and its two flags onto one of the twelve width-specific
     * hooks. For example, size 4 with isFloat true and isConstant false gives
     * traceCmp4FloatDescriptor, and size 8 with isFloat false and isConstant true gives
     * traceConstCmp8Descriptor. Any other size gives null, so callers must check the result.
     */
    protected static SnippetRuntime.SubstrateForeignCallDescriptor selectCmpLogDescriptor(int size, boolean isFloat, boolean isConstant) {
        switch (size) {
            case 1:
                // Floating-point values are only expected at widths 4 and 8. When assertions are
                // disabled, isFloat is ignored here and the integer hook for the width is
                // returned.
                assert !isFloat;
                return isConstant ? traceConstCmp1Descriptor : traceCmp1Descriptor;
            case 2:
                assert !isFloat;
                return isConstant ? traceConstCmp2Descriptor : traceCmp2Descriptor;
            case 4:
                if (isFloat) {
                    return isConstant ? traceConstCmp4FloatDescriptor : traceCmp4FloatDescriptor;
                } else {
                    return isConstant ? traceConstCmp4Descriptor : traceCmp4Descriptor;
                }
            case 8:
                if (isFloat) {
                    return isConstant ? traceConstCmp8DoubleDescriptor : traceCmp8DoubleDescriptor;
                } else {
                    return isConstant ? traceConstCmp8Descriptor : traceCmp8Descriptor;
                }
            // Sizes such as 3 or 16 only log an info message, and control then falls out of the
            // switch to return null.
            default:
                LogUtils.info("No cmp log for size %d", size);
        }
        return null;
    }
}
