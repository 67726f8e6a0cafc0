// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.serviceprovider;

/** The version of the Java the compiler runs on. */
public final class JavaVersionUtil {
    public static final int JAVA_SPEC = Runtime.version().feature();

    private JavaVersionUtil() {
    }
}
