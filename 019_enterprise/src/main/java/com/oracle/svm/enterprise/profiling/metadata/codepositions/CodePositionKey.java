/*
 * Base for code-position keys: equality needs the exact same runtime class, an equal bci and equal
 * key values, and the hash mixes the key value with the bci. Subclasses only supply getKeyValue to
 * become usable as map keys.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import java.util.Objects;

/**
 * Represents a unique code position, namely a BCI and some value.
 */
public abstract class CodePositionKey<M> {

    protected final int bci;

    protected CodePositionKey(int bci) {
        this.bci = bci;
    }

    public final int getBci() {
        return bci;
    }

    public abstract M getKeyValue();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        CodePositionKey<?> other = (CodePositionKey<?>) o;
        return (bci == other.bci) && Objects.equals(getKeyValue(), other.getKeyValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getKeyValue(), bci);
    }
}
