// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

/** The values of another flow that a null check lets through. */
public class NullCheckTypeFlow extends TypeFlow<jdk.vm.ci.code.BytecodePosition> {
}
