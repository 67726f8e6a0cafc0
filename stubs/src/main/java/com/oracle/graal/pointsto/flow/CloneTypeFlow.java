// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.meta.AnalysisType;

import jdk.vm.ci.code.BytecodePosition;

/** The types of a clone: those of the object it copies. */
public class CloneTypeFlow extends TypeFlow<BytecodePosition> {
    private final TypeFlow<?> input;

    public CloneTypeFlow(BytecodePosition source, AnalysisType declaredType, TypeFlow<?> input) {
        this.source = source;
        this.declaredType = declaredType;
        this.input = input;
    }
}
