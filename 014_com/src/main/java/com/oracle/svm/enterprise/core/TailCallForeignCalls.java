/*
 * Registers one foreign call whose stub runs the slow-path safepoint check and then returns its
 * argument unchanged.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.ExplicitCallingConvention;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.thread.SafepointSlowpath;
import com.oracle.svm.shared.Uninterruptible;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

public final class TailCallForeignCalls {

    /**
     * findForeignCall looks the target up by the string, so it must match the method name below.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor ENTER_SLOW_PATH_SAFEPOINT_CHECK_OBJECT = SnippetRuntime.findForeignCall(TailCallForeignCalls.class, "enterSlowPathSafepointCheckObject", ForeignCallDescriptor.CallSideEffect.NO_SIDE_EFFECT);

    /**
     * Package-private list of every descriptor this class defines, currently the one above.
     */
    static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
                    ENTER_SLOW_PATH_SAFEPOINT_CHECK_OBJECT
    };

    @SubstrateForeignCallTarget(stubCallingConvention = true)
    @ExplicitCallingConvention(SubstrateCallingConventionKind.ForwardReturnValue)
    @Uninterruptible(reason = "Must not contain safepoint checks")
    private static Object enterSlowPathSafepointCheckObject(Object result) throws Throwable {
        /* Just do a safepoint check and hand the value back unchanged. */
        SafepointSlowpath.slowPathSafepointCheck();
        // Handing the argument back lets the ForwardReturnValue convention pass the caller's value
        // through.
        return result;
    }
}
