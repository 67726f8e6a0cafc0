/*
 * Keys a position by bci and column. The line passed up is always 0, so equality and hashing rest
 * on the bci, the column and this exact class.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Objects;

public class ColumnPositionKey extends LinePositionKey {

    private final int column;

    public ColumnPositionKey(int bci, int column) {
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
        if ((o == null) || (getClass() != o.getClass()) || !super.equals(o)) {
            return false;
        }
        ColumnPositionKey that = (ColumnPositionKey) o;
        return column == that.column;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), column);
    }

    @Override
    public String toString() {
        // Prints line, bci and column, for example 0:12,3 for bci 12 and column 3.
        return super.toString() + "," + column;
    }
}
