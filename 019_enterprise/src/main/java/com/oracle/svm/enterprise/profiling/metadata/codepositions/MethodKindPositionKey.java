package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.Objects;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class MethodKindPositionKey extends MethodPositionKey {

    private final byte kind;

    public MethodKindPositionKey(AnalysisMethod method, int bci, byte kind) {
        super(method, bci);
        this.kind = kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only another key with a kind can be equal, and it must match on the kind, so this
        // equals stays symmetric with the base class's exact-class check.
        if (o instanceof MethodKindPositionKey that) {
            return bci == that.bci && Objects.equals(method, that.method) && kind == that.kind;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The kind is part of the hash, so keys that differ only in kind usually hash apart.
        return Objects.hash(getMethod(), bci, kind);
    }

    @Override
    public String toString() {
        return "" + method.format("%H.%n") + ":" + bci + "," + kind;
    }
}
