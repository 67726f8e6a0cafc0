// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.util;

/** Checked conversions between integer types. */
public final class TypeConversion {
    private TypeConversion() {
    }

    /** The value as a signed 4-byte int; it must fit. */
    public static int asS4(long value) {
        if (value != (int) value) {
            throw new IllegalArgumentException("value does not fit into 4 bytes: " + value);
        }
        return (int) value;
    }
}
