// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases.writemotion;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/** Moves writes to where they are cheaper. The compiler runs it. */
public class WriteMotionPhase extends BasePhase<CoreProviders> {
}
