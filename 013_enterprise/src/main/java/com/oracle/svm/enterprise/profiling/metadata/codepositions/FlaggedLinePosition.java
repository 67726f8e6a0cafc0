package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Objects;

/**
 * Line position with a byte flag; it matches only flagged positions with the same flag.
 */
public class FlaggedLinePosition extends LinePosition {

    private final byte flag;

    FlaggedLinePosition(int line, int bci, byte flag) {
        super(line, bci);
        this.flag = flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Another flagged position must also match on the flag. A plain LinePosition never
        // counts as equal, as in LinePosition's exact-class check.
        if (o instanceof FlaggedLinePosition) {
            FlaggedLinePosition that = (FlaggedLinePosition) o;
            return bci == that.bci && line == that.line && flag == that.flag;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash includes the flag, since only flagged positions with the same flag compare
        // equal.
        return Objects.hash(line, bci, flag);
    }

    @Override
    public String toString() {
        return super.toString() + "," + flag;
    }
}
