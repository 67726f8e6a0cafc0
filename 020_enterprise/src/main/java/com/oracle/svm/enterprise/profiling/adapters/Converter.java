package com.oracle.svm.enterprise.profiling.adapters;

/**
 * Converts between int values and two value types.
 */
public interface Converter<T, M> {
    /**
     * Implementations are expected to round-trip, so tToInt(intToT(n)) gives back n.
     */
    T intToT(int input);

    M intToM(int input);

    int tToInt(T source);

    int mToInt(M source);
}
