/*
 * Defines one foreign call that runs the slow-path safepoint check and hands its argument back
 * unchanged. It also holds the descriptor list that bf registers with the foreign-calls provider
 * and marks as analysis roots.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.graal.code.ExplicitCallingConvention;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.thread.Safepoint;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

public final class SafepointForeignCalls {
    /**
     * The string must match the name of the target method below, because findForeignCall is given
     * this class and the name to locate that method.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor enterSlowPathSafepointDescriptor = SnippetRuntime.findForeignCall(
                    SafepointForeignCalls.class, "enterSlowPathSafepointCheckObject", ForeignCallDescriptor.CallSideEffect.NO_SIDE_EFFECT);

    /**
     * Every descriptor placed in this array is both registered and rooted by bf.
     */
    static final SnippetRuntime.SubstrateForeignCallDescriptor[] foreignCalls = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
                    enterSlowPathSafepointDescriptor
    };

    @SubstrateForeignCallTarget(stubCallingConvention = true)
    @ExplicitCallingConvention(SubstrateCallingConventionKind.ForwardReturnValue)
    @Uninterruptible(reason = "Must not contain safepoint checks")
    private static Object enterSlowPathSafepointCheckObject(Object result) throws Throwable {
        Safepoint.slowPathSafepointCheck();
        // The argument is returned unchanged, so the caller gets back the same object after the
        // check has run.
        return result;
    }
}
