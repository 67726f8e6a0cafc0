// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.isolated;

/** What calls into a compiler isolate share: how their exceptions come back to the caller. */
public final class IsolatedCompileContext {

    private IsolatedCompileContext() {
    }

    /** The context of the current thread's compilation in the compiler isolate. */
    public static IsolatedCompileContext get() {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    public ClientIsolateThread getClient() {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    public <T> CompilerHandle<T> hand(T object) {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    public <T> T unhand(CompilerHandle<T> handle) {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    /** Handles an exception of an entry point that returns a word. */
    public static final class WordExceptionHandler {

        private WordExceptionHandler() {
        }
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
