// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** A parameter of a method, by position. */
public class FormalParamTypeFlow extends TypeFlow<BytecodePosition> {
    protected int position;

    public int position() {
        return position;
    }
}
