/*
 * Immutable value key that combines an analysis method with an int, so one method can appear in
 * maps and sets once per index. Equality and hashing both use the method and the index, so two
 * keys with equal parts are interchangeable.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.Objects;

/**
 * Pairs an analysis method with an index.
 */
public final class MethodKey {
    private final AnalysisMethod method;
    private final int index;

    public static MethodKey of(AnalysisMethod method, int id) {
        return new MethodKey(method, id);
    }

    private MethodKey(AnalysisMethod method, int index) {
        this.method = method;
        this.index = index;
    }

    public AnalysisMethod getMethod() {
        return method;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MethodKey methodKey = (MethodKey) o;
        return index == methodKey.index && Objects.equals(method, methodKey.method);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, index);
    }

    @Override
    public String toString() {
        // Renders the holder's name and the method name, then a colon and the index. For example,
        // the key for size on java.util.List with index 3 prints as java.util.List.size:3.
        return method.format("%H.%n") + ":" + index;
    }
}
