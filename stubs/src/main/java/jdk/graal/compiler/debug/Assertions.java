// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

public class Assertions {

    public static boolean assertionsEnabled() {
        // False here even with assertions on, unlike Graal.
        return false;
    }

    public static boolean detailedAssertionsEnabled(Object arg0) {
        return false;
    }
}
