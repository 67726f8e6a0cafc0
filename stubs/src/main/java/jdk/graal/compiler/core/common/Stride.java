// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

public enum Stride {
    S8,
    S1,
    S2,
    S4;

    public static Object fromInt(int arg0) {
        return null;
    }

    public static Object fromJavaKind(Object arg0) {
        return null;
    }
}
