// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.isolated;

/** What calls into a compiler isolate share: how their exceptions come back to the caller. */
public final class IsolatedCompileContext {

    private IsolatedCompileContext() {
    }

    /** Handles an exception of an entry point that returns nothing. */
    public static final class VoidExceptionHandler {

        private VoidExceptionHandler() {
        }
    }

    /** Throws, on the caller's side, an exception that the isolate left behind. */
    public static final class ExceptionRethrowCallerEpilogue {

        private ExceptionRethrowCallerEpilogue() {
        }
    }
}
