// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.PlatformKind;

/**
 * The kind of an LIR value: its platform kind and whether it holds a plain value, a reference the
 * collector knows, a reference of unknown form, or a pointer derived from a reference base.
 */
public class LIRKind extends jdk.vm.ci.meta.ValueKind<LIRKind> {
    private enum Form {
        VALUE,
        REFERENCE,
        UNKNOWN_REFERENCE,
        DERIVED
    }

    private final Form form;
    private final jdk.vm.ci.meta.AllocatableValue derivedBase;

    private LIRKind(PlatformKind platformKind, Form form, jdk.vm.ci.meta.AllocatableValue derivedBase) {
        super(platformKind);
        this.form = form;
        this.derivedBase = derivedBase;
    }

    @Override
    public LIRKind changeType(PlatformKind newPlatformKind) {
        return new LIRKind(newPlatformKind, form, derivedBase);
    }

    /** A reference whose form (compressed or not, base or derived) the compiler does not know. */
    public static LIRKind unknownReference(AMD64Kind platformKind) {
        return new LIRKind(platformKind, Form.UNKNOWN_REFERENCE, null);
    }

    /** Whether the value holds no reference. */
    public static boolean isValue(jdk.vm.ci.meta.Value value) {
        return value.getValueKind() instanceof LIRKind kind && kind.form == Form.VALUE;
    }

    /** The base a pointer computed from {@code value} derives from: none for a plain value, else the value itself. */
    public static jdk.vm.ci.meta.AllocatableValue derivedBaseFromValue(jdk.vm.ci.meta.AllocatableValue value) {
        return isValue(value) ? null : value;
    }

    /** {@code kind}, made a pointer derived from the one base given, or of unknown form for two. */
    public static LIRKind combineDerived(LIRKind kind, jdk.vm.ci.meta.AllocatableValue base1, jdk.vm.ci.meta.AllocatableValue base2) {
        if (base1 == null && base2 == null) {
            return kind;
        }
        if (base1 != null && base2 != null) {
            return new LIRKind(kind.getPlatformKind(), Form.UNKNOWN_REFERENCE, null);
        }
        return new LIRKind(kind.getPlatformKind(), Form.DERIVED, base1 != null ? base1 : base2);
    }

    /** A plain value of the platform kind, no reference. */
    public static LIRKind value(AArch64Kind arg0) {
        return new LIRKind(arg0, Form.VALUE, null);
    }

    public static LIRKind compressedReference(PlatformKind arg0) {
        return new LIRKind(arg0, Form.REFERENCE, null);
    }

    public static LIRKind unknownReference(AArch64Kind arg0) {
        return new LIRKind(arg0, Form.UNKNOWN_REFERENCE, null);
    }

    public static LIRKind value(AMD64Kind arg0) {
        return new LIRKind(arg0, Form.VALUE, null);
    }

    public static LIRKind value(Object arg0) {
        return new LIRKind((PlatformKind) arg0, Form.VALUE, null);
    }
}
