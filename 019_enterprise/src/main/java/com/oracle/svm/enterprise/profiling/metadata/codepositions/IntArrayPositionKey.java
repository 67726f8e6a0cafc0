/*
 * Keys a position by line, bci and two int arrays, comparing the arrays by content rather than by
 * identity.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Arrays;
import java.util.Objects;

/**
 * Places in the code with arrays of "int" primitives.
 */
public final class IntArrayPositionKey extends LinePositionKey {

    private final int[] primaryInts;
    private final int[] secondaryInts;

    public IntArrayPositionKey(int line, int bci, int[] primaryInts, int[] secondaryInts) {
        super(line, bci);
        // The arrays are stored as passed and the getters return them as they are, so equals and
        // hashCode read their contents as they stand at each call.
        this.primaryInts = primaryInts;
        this.secondaryInts = secondaryInts;
    }

    public int[] getPrimaryInts() {
        return primaryInts;
    }

    public int[] getSecondaryInts() {
        return secondaryInts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()) || !super.equals(o)) {
            return false;
        }
        IntArrayPositionKey that = (IntArrayPositionKey) o;
        return Arrays.equals(primaryInts, that.primaryInts) && Arrays.equals(secondaryInts, that.secondaryInts);
    }

    @Override
    public int hashCode() {
        // Hashes the array contents with Arrays.hashCode to stay consistent with the Arrays.equals
        // check; a null array hashes as 0 and equals only another null.
        return Objects.hash(line, bci, Arrays.hashCode(primaryInts), Arrays.hashCode(secondaryInts));
    }

    @Override
    public String toString() {
        return super.toString() + "," + Arrays.toString(primaryInts) + "," + Arrays.toString(secondaryInts);
    }
}
