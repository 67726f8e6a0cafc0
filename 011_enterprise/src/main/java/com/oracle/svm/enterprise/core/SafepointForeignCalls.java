/*
 * Defines one foreign-call target, looked up by its method name, that runs the slow-path safepoint
 * check and hands back its argument. Its descriptor is exposed in an array that the feature ax
 * registers.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.graal.code.ExplicitCallingConvention;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.thread.SafepointSlowpath;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

/**
 * Foreign call stub that performs a slow-path safepoint check and returns its argument unchanged.
 */
public final class SafepointForeignCalls {

    /**
     * The looked-up name must match the private method below exactly, and the call is declared
     * free of side effects.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor enterSlowPathSafepointCheckDescriptor = //
                    SnippetRuntime.findForeignCall(SafepointForeignCalls.class, "enterSlowPathSafepointCheckObject",
                                    ForeignCallDescriptor.CallSideEffect.NO_SIDE_EFFECT);

    static final SnippetRuntime.SubstrateForeignCallDescriptor[] foreignCalls = new SnippetRuntime.SubstrateForeignCallDescriptor[]{enterSlowPathSafepointCheckDescriptor};

    @ExplicitCallingConvention(SubstrateCallingConventionKind.ForwardReturnValue)
    @SubstrateForeignCallTarget(stubCallingConvention = true)
    @Uninterruptible(reason = "Must not contain safepoint checks")
    @SuppressWarnings("all")
    private static Object enterSlowPathSafepointCheckObject(Object result) throws Throwable {
        // The argument is passed back unchanged under the forward-return-value convention, so a
        // value in the return position survives the safepoint check.
        SafepointSlowpath.slowPathSafepointCheck();
        return result;
    }

}
