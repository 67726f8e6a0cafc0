// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

public class ReplacementsUtil {

    /**
     * Checks nothing in this stub, unlike the compiler.
     */
    public static void staticAssert(boolean arg0, String arg1) {
    }

    /** As {@link #staticAssert(boolean, String)}, the message followed by the arguments. */
    public static void staticAssert(boolean condition, String message, Object... args) {
    }

    public static void dynamicAssert(boolean arg0, String arg1) {
    }
}
