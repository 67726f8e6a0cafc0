package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Objects;

/**
 * Line position with a byte flag that matches plain line positions too.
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
        // Another flagged position must also match on the flag.
        if (o instanceof FlaggedLinePosition) {
            FlaggedLinePosition that = (FlaggedLinePosition) o;
            return bci == that.bci && line == that.line && flag == that.flag;
        }
        // A plain LinePosition with the same line and bci counts as equal even though the flag
        // differs.
        if (o instanceof LinePosition) {
            LinePosition that = (LinePosition) o;
            return bci == that.bci && line == that.line;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash includes the flag, unlike the plain-position match accepted by equals.
        return Objects.hash(line, bci, flag);
    }

    @Override
    public String toString() {
        return super.toString() + "," + flag;
    }
}
