// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.meta.AnalysisType;

import jdk.vm.ci.code.BytecodePosition;

/** An allocation of a known type. */
public class NewInstanceTypeFlow extends TypeFlow<BytecodePosition> {
    public NewInstanceTypeFlow(BytecodePosition source, AnalysisType declaredType, boolean arg2) {
        this.source = source;
        this.declaredType = declaredType;
    }

}
