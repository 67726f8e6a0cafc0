// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.hotspot;

/** Chooses the compiler configuration; the image's location names the configuration it was built with. */
public abstract class CompilerConfigurationFactory {
    private static String nativeImageLocationQualifier;

    /** A word the image's location carries, such as the optimization its code had. */
    public static void setNativeImageLocationQualifier(String qualifier) {
        nativeImageLocationQualifier = qualifier;
    }
}
