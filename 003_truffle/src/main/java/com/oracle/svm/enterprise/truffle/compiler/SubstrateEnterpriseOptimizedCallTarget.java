package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.runtime.OptimizedAssumption;
import com.oracle.truffle.runtime.OptimizedCallTarget;

/**
 * Call target with typed entries: compiled callers reach it through the address in
 * fromCompiledSpecializedEntryPoint with unboxed arguments, or through
 * fromCompiledUnspecializedEntryPoint with the arguments array. The static methods are the roots
 * and call sites that TruffleCallTargetSupport looks up by name and replaces with its plugins.
 */
public class SubstrateEnterpriseOptimizedCallTarget extends OptimizedCallTarget {

    /** Entry for unboxed arguments: the c2i adapter or the typed compiled code; 0 when none. */
    long fromCompiledSpecializedEntryPoint;
    /** Entry of the compiled code for the arguments array; 0 calls the interpreter entry. */
    long fromCompiledUnspecializedEntryPoint;

    /**
     * Set only together with fromCompiledSpecializedEntryPoint in setSpecializedEntry, from the
     * profiles that entry's signature was made from.
     */
    private OptimizedAssumption specializedArgumentsAssumption;
    private OptimizedAssumption specializedReturnAssumption;

    public SubstrateEnterpriseOptimizedCallTarget(RootNode rootNode) {
        super(rootNode);
    }

    /**
     * The profiled argument classes, or null when typed arguments are off or the arguments were
     * not profiled to exact classes.
     */
    static Class<?>[] specializedParameterTypes(ArgumentsProfile argumentsProfile) {
        if (!TruffleCallTargetSupport.TypedArgumentOptions.UseTypedArguments.getValue()) {
            return null;
        }
        // A null from the profile is passed through unchanged.
        return argumentsProfile.getTypes();
    }

    /**
     * The profiled class of the result, or Object when typed results are off or the result was
     * not profiled to one class.
     */
    static Class<?> specializedReturnType(ArgumentsProfile argumentsProfile, ReturnProfile returnProfile) {
        Class<?> type = returnProfile.getType();
        // A null type means the result was not profiled to one class; Object keeps the result
        // boxed.
        if (!TruffleCallTargetSupport.TypedArgumentOptions.UseTypedResult.getValue() || type == null) {
            return Object.class;
        }
        return type;
    }

    /**
     * Sets the entry that compiled callers use for unboxed arguments, with the assumptions of the
     * profiles that its signature was made from; a null adapter clears it.
     */
    void setSpecializedEntry(SubstrateInstalledCode c2iAdapter, OptimizedAssumption argumentsAssumption, OptimizedAssumption returnAssumption) {
        // The assumptions are stored as given, also when c2iAdapter is null.
        specializedArgumentsAssumption = argumentsAssumption;
        specializedReturnAssumption = returnAssumption;
        // 0 means there is no specialized entry.
        fromCompiledSpecializedEntryPoint = c2iAdapter == null ? 0 : c2iAdapter.getEntryPoint();
    }

    /** Replaced in compiled typed entries by the parameters boxed into a new array. */
    static Object[] specializeArguments(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        // As plain Java this returns args unchanged, so the compiled entries below still run if
        // not replaced.
        return args;
    }

    /**
     * Compiled entries unbox the result to the return kind: a result of another boxed type throws
     * ClassCastException, a null result NullPointerException.
     */
    static int compiledEntryReturnInt(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (int) target.call(specializeArguments(target, args));
    }

    static long compiledEntryReturnLong(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (long) target.call(specializeArguments(target, args));
    }

    static double compiledEntryReturnDouble(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (double) target.call(specializeArguments(target, args));
    }

    static boolean compiledEntryReturnBoolean(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (boolean) target.call(specializeArguments(target, args));
    }

    static Object compiledEntryReturnObject(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        // The Object variants return the result without a cast, so any value, null included,
        // passes.
        return target.call(specializeArguments(target, args));
    }

    /**
     * Interpreter entries cast the same way but pass the arguments to call() as given, without
     * specializeArguments.
     */
    static int interpreterEntryReturnInt(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (int) target.call(args);
    }

    static long interpreterEntryReturnLong(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (long) target.call(args);
    }

    static double interpreterEntryReturnDouble(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (double) target.call(args);
    }

    static boolean interpreterEntryReturnBoolean(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (boolean) target.call(args);
    }

    static Object interpreterEntryReturnObject(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return target.call(args);
    }

    /* Replaced in compiled code by an indirect call through the typed or untyped entry. */

    static int invokeFromCompiledReturnInt(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (int) target.call(args);
    }

    static long invokeFromCompiledReturnLong(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (long) target.call(args);
    }

    static double invokeFromCompiledReturnDouble(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (double) target.call(args);
    }

    static boolean invokeFromCompiledReturnBoolean(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return (boolean) target.call(args);
    }

    static Object invokeFromCompiledReturnObject(SubstrateEnterpriseOptimizedCallTarget target, Object[] args) {
        return target.call(args);
    }
}
