// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.api.directives;

public class GraalDirectives {

    public static boolean inIntrinsic() {
        return false;
    }

    /**
     * Always false here, unlike the compiler's, which returns the condition it is given.
     */
    public static boolean injectBranchProbability(double arg0, boolean arg1) {
        return false;
    }
}
