/*
 * Keys a position by line, bci and a byte kind. CodePositionCache builds it through the
 * package-private constructor.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Objects;

public class KindPositionKey extends LinePositionKey {

    private final byte kind;

    KindPositionKey(int line, int bci, byte kind) {
        super(line, bci);
        this.kind = kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            KindPositionKey that = (KindPositionKey) o;
            // Compares the three fields directly instead of calling super.equals; the exact-class
            // check above keeps this symmetric with other line keys.
            return bci == that.bci && line == that.line && kind == that.kind;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, bci, kind);
    }

    @Override
    public String toString() {
        return super.toString() + "," + kind;
    }
}
