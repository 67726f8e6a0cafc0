// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class SerialWriteBarrierEliminationPhase extends BasePhase<CoreProviders> {
}
