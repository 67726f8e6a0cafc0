// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** An allocation of a known type. */
public class NewInstanceTypeFlow extends TypeFlow<BytecodePosition> {
}
