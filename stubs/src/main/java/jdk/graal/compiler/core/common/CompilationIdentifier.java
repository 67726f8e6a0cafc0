// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

public class CompilationIdentifier {

    /**
     * Null here, unlike the compiler's, which is a non-null constant identifier.
     */
    public static CompilationIdentifier INVALID_COMPILATION_ID;
}
