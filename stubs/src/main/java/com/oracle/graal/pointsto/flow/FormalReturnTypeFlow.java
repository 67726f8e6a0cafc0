// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import jdk.vm.ci.code.BytecodePosition;

/** The value a method returns. */
public class FormalReturnTypeFlow extends TypeFlow<BytecodePosition> {
}
