/*
 * A bci position keyed by a source line, so two instances of exactly this class are equal when
 * both line and bci match.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

public class LinePosition extends PositionKey {

    protected final int line;

    public LinePosition(int line, int bci) {
        super(bci);
        this.line = line;
    }

    public Integer getLine() {
        return line;
    }

    @Override
    public String toString() {
        return line + ":" + bci;
    }

    @Override
    public Object getKey() {
        return getLine();
    }
}
