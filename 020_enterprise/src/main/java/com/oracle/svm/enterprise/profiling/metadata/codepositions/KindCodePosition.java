package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.svm.core.heap.UnknownPrimitiveField;

public class KindCodePosition extends IntCodePosition {
    @UnknownPrimitiveField
    private final byte kind;

    KindCodePosition(int typeSeed, int typeBCI, byte kind) {
        super(typeSeed, typeBCI);
        this.kind = kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality is lenient: a plain IntCodePosition with the same value and bci counts as
        // equal, ignoring kind, so the hash ignores kind as well.
        if (o instanceof KindCodePosition other) {
            return bci == other.bci && value == other.value && kind == other.kind;
        }
        if (o instanceof IntCodePosition other) {
            return bci == other.bci && value == other.value;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() +  ","  +  kind;
    }
}
