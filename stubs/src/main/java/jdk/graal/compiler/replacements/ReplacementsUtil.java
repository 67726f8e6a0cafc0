// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

public class ReplacementsUtil {

    public static void staticAssert(boolean arg0, String arg1) {
    }

    public static void dynamicAssert(boolean arg0, String arg1) {
    }
}
