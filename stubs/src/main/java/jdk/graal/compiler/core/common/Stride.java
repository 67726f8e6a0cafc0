// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

public enum Stride {
    S8,
    S1,
    S2,
    S4;

    /** The stride of elements of that many bytes. */
    public static Stride fromInt(int arg0) {
        return switch (arg0) {
            case 1 -> S1;
            case 2 -> S2;
            case 4 -> S4;
            case 8 -> S8;
            default -> throw new IllegalArgumentException("no stride of " + arg0 + " bytes");
        };
    }

    /** The stride of array elements of the kind. */
    public static Stride fromJavaKind(Object arg0) {
        return fromInt(((jdk.vm.ci.meta.JavaKind) arg0).getByteCount());
    }
}
