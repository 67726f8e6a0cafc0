// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hints for the partial evaluator. On a plain JVM all code runs in the interpreter, so the hints
 * change nothing.
 */
public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    public static void transferToInterpreterAndInvalidate() {
    }

    public static void transferToInterpreter() {
    }

    public static boolean inInterpreter() {
        return true;
    }

    /** Reports a failure that the code rules out; declared to return so that callers can throw it. */
    public static RuntimeException shouldNotReachHere(Throwable cause) {
        // This stub throws an IllegalStateException, where Truffle throws an AssertionError.
        throw new IllegalStateException("Should not reach here", cause);
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    public @interface TruffleBoundary {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface CompilationFinal {
    }
}
