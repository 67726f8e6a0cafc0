// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.isolated;

/**
 * The side of a compilation in an isolate that asked for it: it hands its objects to the compiler
 * isolate as handles. Compiler isolates exist only in a built image, so there is none here.
 */
public final class IsolatedCompileClient {

    private IsolatedCompileClient() {
    }

    /** The client of the current thread's compilation. */
    public static IsolatedCompileClient get() {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    public CompilerIsolateThread getCompiler() {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    public <T> ClientHandle<T> hand(T object) {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    public <T> T unhand(ClientHandle<T> handle) {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    /** A copy of the string in the compiler isolate. */
    public CompilerHandle<String> createStringInCompiler(String value) {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }

    /** Handles an exception of an entry point into the client that returns a word. */
    public static final class WordExceptionHandler {

        private WordExceptionHandler() {
        }
    }

    /** Throws, on the caller's side, an exception that the client left behind. */
    public static final class ExceptionRethrowCallerEpilogue {

        private ExceptionRethrowCallerEpilogue() {
        }
    }
}
