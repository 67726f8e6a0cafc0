/*
 * A line position whose line is always 0, keyed by bci plus a column. It equals only another
 * instance of exactly this class with the same bci and column.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Objects;

public class IndexedLinePosition extends LinePosition {

    private final int column;

    public IndexedLinePosition(int bci, int column) {
        super(0, bci);
        this.column = column;
    }

    public int getColumn() {
        return column;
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

        IndexedLinePosition that = (IndexedLinePosition) o;
        return column == that.column;
    }

    @Override
    public int hashCode() {
        // Combines the base hash of line and bci with the column, so equal objects, which share
        // all three, hash alike.
        return Objects.hash(super.hashCode(), column);
    }

    @Override
    public String toString() {
        return super.toString() + "," + column;
    }
}
