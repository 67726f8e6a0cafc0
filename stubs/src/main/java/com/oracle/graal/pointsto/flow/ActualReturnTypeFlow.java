// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** The value an invoke returns, at the call site. */
public class ActualReturnTypeFlow extends TypeFlow<BytecodePosition> {
}
