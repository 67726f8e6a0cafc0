/*
 * Treats both raw Converter value types as Integer, so each conversion is a plain box or unbox.
 */
package com.oracle.svm.enterprise.profiling.adapters;

public class IntegerConverter implements Converter {
    public int unboxT(Integer source) {
        return source;
    }

    public int unboxM(Integer source) {
        return source;
    }

    public Integer boxT(int source) {
        return source;
    }

    public Integer boxM(int source) {
        return source;
    }

    /**
     * The interface methods cast their Object argument to Integer, so a non-Integer fails with
     * ClassCastException and null fails on unboxing with NullPointerException.
     */
    @Override
    public int mToInt(Object source) {
        return unboxM((Integer) source);
    }

    @Override
    public int tToInt(Object source) {
        return unboxT((Integer) source);
    }

    @Override
    public Object intToM(int input) {
        return boxM(input);
    }

    @Override
    public Object intToT(int input) {
        return boxT(input);
    }

}
