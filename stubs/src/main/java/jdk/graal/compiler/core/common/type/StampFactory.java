// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.vm.ci.meta.JavaKind;

/** Makes stamps. */
public final class StampFactory {
    private static final Stamp VOID = new Stamp() {
    };

    private StampFactory() {
    }

    /** The stamp of nodes that have no value. */
    public static Stamp forVoid() {
        return VOID;
    }

    public static Stamp forKind(JavaKind kind) {
        if (kind == JavaKind.Void) {
            return forVoid();
        }
        // Null here for float and object kinds, unlike Graal, which gives a stamp for each.
        return kind.isNumericInteger() ? forInteger(kind.getBitCount()) : null;
    }

    public static IntegerStamp forUnsignedInteger(int bits) {
        return IntegerStamp.create(bits);
    }

    public static IntegerStamp forInteger(int bits) {
        return IntegerStamp.create(bits);
    }

    public static Object objectNonNull() {
        return null;
    }

    public static Stamp objectNonNull(TypeReference arg0) {
        return null;
    }

    /** The stamp of values of the declared type. */
    public static StampPair forDeclaredType(Object arg0, ResolvedJavaType arg1, boolean arg2) {
        return StampPair.createSingle(forKind(arg1.getJavaKind()));
    }

    public static Stamp object(Object arg0) {
        return null;
    }

    /** The stamp of any object reference, null included. */
    public static ObjectStamp object() {
        return new ObjectStamp();
    }
}
