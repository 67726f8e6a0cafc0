package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.svm.core.heap.UnknownPrimitiveField;

import java.util.Objects;

/**
 * A code position made of a method and a byte code index; two positions are equal when both
 * parts are equal.
 */
public abstract class CodePosition2<M> {
    /**
     * Byte code index.
     */
    @UnknownPrimitiveField
    protected final int bci;

    protected CodePosition2(int bci) {
        this.bci = bci;
    }

    public final int getBCI() {
        return bci;
    }

    /**
     * Equality and hashing use getMethod, so subclasses decide what counts as the method.
     */
    public abstract M getMethod();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a plain position never equals a subclass instance with
        // the same method and bci.
        if (o == null || getClass() != o.getClass()) return false;
        CodePosition2<?> that = (CodePosition2<?>) o;
        return bci == that.bci && Objects.equals(getMethod(), that.getMethod());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMethod(), bci);
    }
}
