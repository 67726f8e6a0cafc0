/*
 * An integer code position that also carries two int arrays, which take part in equality, hashing
 * and printing by content rather than by array identity.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Arrays;
import java.util.Objects;

/**
 * An {@link IntCodePosition} that also holds two int arrays.
 */
public final class ArrayCodePosition extends IntCodePosition {

    private final int[] firstValues;
    private final int[] secondValues;

    public ArrayCodePosition(int typeSeed, int typeBCI, int[] firstValues, int[] secondValues) {
        super(typeSeed, typeBCI);
        this.firstValues = firstValues;
        this.secondValues = secondValues;
    }

    public int[] getFirstValues() {
        return firstValues;
    }

    public int[] getSecondValues() {
        return secondValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class and, through the inherited check, equal value and bci
        // before the arrays are compared element by element.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) return false;
        ArrayCodePosition that = (ArrayCodePosition) o;
        return Arrays.equals(firstValues, that.firstValues) && Arrays.equals(secondValues, that.secondValues);
    }

    @Override
    public int hashCode() {
        // Built from value, bci and the arrays' content hashes, so positions that are equal under
        // equals hash alike.
        return Objects.hash(value, bci, Arrays.hashCode(firstValues), Arrays.hashCode(secondValues));
    }

    @Override
    public String toString() {
        return super.toString() + "," + Arrays.toString(firstValues) + "," + Arrays.toString(secondValues);
    }
}
