// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

import java.io.IOException;
import jdk.graal.compiler.nodes.GuardNode;

/** A fatal error of the compiler. */
public class GraalError extends Error {
    private static final long serialVersionUID = 1L;

    public GraalError(String message) {
        super(message);
    }

    public GraalError(Throwable cause, String message) {
        super(message, cause);
    }

    public static GraalError shouldNotReachHere() {
        throw new GraalError("should not reach here");
    }

    public static GraalError shouldNotReachHere(String message) {
        throw new GraalError("should not reach here: " + message);
    }

    public static GraalError shouldNotReachHere(Throwable cause, String message) {
        throw new GraalError(cause, "should not reach here: " + message);
    }

    /**
     * This and the next overload do nothing here, unlike the compiler's guarantee, which throws a
     * GraalError when the condition is false.
     */
    public static void guarantee(boolean arg0, String arg1) {
    }

    public static void guarantee(boolean arg0, String arg1, GuardNode arg2) {
    }

    /** Fails with the formatted message unless the condition holds. */
    public static void guarantee(boolean condition, String format, Object... args) {
        if (!condition) {
            throw new GraalError(String.format(format, args));
        }
    }

    public static RuntimeException shouldNotReachHere(IOException arg0) {
        return null;
    }

    public static void shouldNotReachHere(ArithmeticException arg0, String arg1) {
    }
}
