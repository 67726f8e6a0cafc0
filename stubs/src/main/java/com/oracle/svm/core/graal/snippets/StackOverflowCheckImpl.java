// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import com.oracle.svm.core.snippets.SnippetRuntime;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

public class StackOverflowCheckImpl {
    /**
     * A plain Object field here, not the builder's thread-local word.
     */
    public static Object stackBoundaryTL;

    public static final SnippetRuntime.SubstrateForeignCallDescriptor THROW_NEW_STACK_OVERFLOW_ERROR = SnippetRuntime.findForeignCall(StackOverflowCheckImpl.class, "throwNewStackOverflowError",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT);

    private static void throwNewStackOverflowError() {
        throw new StackOverflowError();
    }
}
