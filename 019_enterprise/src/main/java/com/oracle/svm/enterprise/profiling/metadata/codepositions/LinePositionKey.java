/*
 * Keys a position by source line and bci. The line, boxed as an Integer, is the key value that the
 * base class compares and hashes.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

public class LinePositionKey extends CodePositionKey {

    protected final int line;

    public LinePositionKey(int line, int bci) {
        super(bci);
        this.line = line;
    }

    public Integer getLine() {
        return line;
    }

    @Override
    public String toString() {
        return "" + line + ":" + bci;
    }

    @Override
    public Object getKeyValue() {
        return getLine();
    }
}
