/*
 * Base of all code positions: a bci plus a key from the subclass, such as a line or a method, with
 * equality and hash built from both.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Objects;

public abstract class PositionKey<M> {

    protected final int bci;

    protected PositionKey(int bci) {
        this.bci = bci;
    }

    public final int getBci() {
        return bci;
    }

    public abstract M getKey();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The exact class check keeps equals symmetric across subclasses.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PositionKey<?> that = (PositionKey<?>) o;
        return bci == that.bci && Objects.equals(getKey(), that.getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getKey(), bci);
    }
}
