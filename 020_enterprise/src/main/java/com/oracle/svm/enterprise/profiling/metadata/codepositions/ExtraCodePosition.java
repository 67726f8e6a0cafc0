/*
 * An integer code position whose value is fixed at zero, so instances differ only by bci and an
 * extra int, which takes part in equality, hashing and printing.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.svm.core.heap.UnknownPrimitiveField;

import java.util.Objects;

public class ExtraCodePosition extends IntCodePosition {

    @UnknownPrimitiveField
    private final int extra;

    public ExtraCodePosition(int bci, int extra) {
        super(0, bci);
        this.extra = extra;
    }

    public int getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass() || !super.equals(o)) return false;
        ExtraCodePosition that = (ExtraCodePosition) o;
        return extra == that.extra;
    }

    @Override
    public int hashCode() {
        // Mixes the inherited hash of value and bci with extra.
        return Objects.hash(super.hashCode(), extra);
    }

    @Override
    public String toString() {
        return super.toString() + ","  + extra;
    }
}
