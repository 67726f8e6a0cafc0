// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** An allocation of a type known only when the code runs. */
public class DynamicNewInstanceTypeFlow extends TypeFlow<BytecodePosition> {
    protected Object allocationContext;

    public Object allocationContext() {
        return allocationContext;
    }
}
