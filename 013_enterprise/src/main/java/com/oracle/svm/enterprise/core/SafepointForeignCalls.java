/*
 * Declares one foreign call whose target runs the slow-path safepoint check and hands back its
 * Object argument. Its descriptor is exposed in an array that TailCallForeignCallsFeature both
 * registers and marks as an analysis root.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.graal.code.ExplicitCallingConvention;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.thread.Safepoint;

/**
 * Defines the foreign call that performs a slow-path safepoint check.
 */
public final class SafepointForeignCalls {

    /**
     * The target is looked up by method name, so renaming enterSlowPathSafepointCheckObject
     * without updating this string breaks the lookup.
     */
    public static final SnippetRuntime.SubstrateForeignCallDescriptor slowPathSafepointDescriptor = SnippetRuntime.findForeignCall(
                    SafepointForeignCalls.class, "enterSlowPathSafepointCheckObject", true);

    static final SnippetRuntime.SubstrateForeignCallDescriptor[] foreignCallDescriptors = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
                    slowPathSafepointDescriptor
    };

    /**
     * Performs the slow-path safepoint check and returns its argument unchanged.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = true)
    @ExplicitCallingConvention(SubstrateCallingConventionKind.ForwardReturnValue)
    @Uninterruptible(reason = "Must not contain safepoint checks")
    private static Object enterSlowPathSafepointCheckObject(Object value) throws Throwable {
        // Returning the argument unchanged lets a value pass straight through the call, in line
        // with the ForwardReturnValue calling convention.
        Safepoint.slowPathSafepointCheck();
        return value;
    }
}
