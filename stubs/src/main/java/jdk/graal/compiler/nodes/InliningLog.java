// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class InliningLog {

    public static class UpdateScope {
    }

    public static Object openDefaultUpdateScope(Object arg0) {
        return null;
    }
}
