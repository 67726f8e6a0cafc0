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
        // The kind takes part in equality only when both keys carry one.
        if (o instanceof MethodKindPositionKey that) {
            return bci == that.bci && Objects.equals(method, that.method) && kind == that.kind;
        } else if (o instanceof MethodPositionKey that) {
            // a key without a kind matches on method and bci alone
            return bci == that.bci && Objects.equals(method, that.method);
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
