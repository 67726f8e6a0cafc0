/*
 * A code position whose method part is a plain int, boxed by getMethod, so CodePosition2's
 * equality and hash compare that int and the bci.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.svm.core.heap.UnknownPrimitiveField;

public class IntCodePosition extends CodePosition2 {

    @UnknownPrimitiveField
    protected final int value;

    public IntCodePosition(int value, int bci) {
        super(bci);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + ":" + bci;
    }

    @Override
    public Object getMethod() { return getValue(); }
}
