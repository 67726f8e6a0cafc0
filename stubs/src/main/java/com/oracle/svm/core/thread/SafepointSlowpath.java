// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

import org.graalvm.word.LocationIdentity;

import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor.CallSideEffect;

/** The slow path of the image's safepoint checks. */
public final class SafepointSlowpath {
    public static final SubstrateForeignCallDescriptor ENTER_SLOW_PATH_SAFEPOINT_CHECK = SnippetRuntime.findForeignCall(SafepointSlowpath.class,
                    "enterSlowPathSafepointCheck", CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.ANY_LOCATION);
    public static final SubstrateForeignCallDescriptor ENTER_SLOW_PATH_SAFEPOINT_CHECK_CALLEE_SAVED_CCONV = SnippetRuntime.findForeignCall(SafepointSlowpath.class,
                    "enterSlowPathSafepointCheck", CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.ANY_LOCATION);
    public static final SubstrateForeignCallDescriptor ENTER_SLOW_PATH_TRANSITION_FROM_NATIVE_TO_NEW_STATUS = SnippetRuntime.findForeignCall(SafepointSlowpath.class,
                    "enterSlowPathTransitionFromNativeToNewStatus", CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.ANY_LOCATION);

    private SafepointSlowpath() {
    }

    /** The target of the slow-path safepoint calls. */
    private static void enterSlowPathSafepointCheck() {
        slowPathSafepointCheck();
    }

    /** Stops the thread at a safepoint; only a built image has safepoints. */
    public static void slowPathSafepointCheck() {
        throw new UnsupportedOperationException("safepoints exist only in a built image");
    }
}
