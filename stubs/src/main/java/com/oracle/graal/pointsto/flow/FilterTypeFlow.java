// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** Lets through the values that are (or are not) assignable to the declared type, and null if asked. */
public class FilterTypeFlow extends TypeFlow<BytecodePosition> {
    protected boolean isAssignable;
    protected boolean includeNull;

    public boolean isAssignable() {
        return isAssignable;
    }

    public boolean includeNull() {
        return includeNull;
    }
}
