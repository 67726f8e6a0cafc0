// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

/** An argument of an invoke, as the callee receives it. */
public class ActualParameterTypeFlow extends TypeFlow<jdk.vm.ci.code.BytecodePosition> {
}
