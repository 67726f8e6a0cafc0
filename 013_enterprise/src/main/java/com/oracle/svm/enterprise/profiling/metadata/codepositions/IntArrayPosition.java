/*
 * A line position that also carries two int arrays, compared by content. Positions built from
 * separate but element-equal arrays are therefore equal and intern to one instance.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Arrays;
import java.util.Objects;

public final class IntArrayPosition extends LinePosition {

    private final int[] indices;
    private final int[] values;

    /**
     * The arrays are stored by reference, and the getters return those same arrays.
     */
    public IntArrayPosition(int line, int bci, int[] indices, int[] values) {
        super(line, bci);
        this.indices = indices;
        this.values = values;
    }

    public int[] getIndices() {
        return indices;
    }

    public int[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        // super.equals has already matched line and bci; Arrays.equals also treats two null arrays
        // as equal.
        IntArrayPosition ivp = (IntArrayPosition) o;
        return Arrays.equals(indices, ivp.indices) && Arrays.equals(values, ivp.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, bci, Arrays.hashCode(indices), Arrays.hashCode(values));
    }

    @Override
    public String toString() {
        return super.toString() + "," + Arrays.toString(indices) + "," + Arrays.toString(values);
    }
}
