// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.virtual.enterprise;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;

/** The enterprise compiler's read elimination; the compiler runs it. */
public class EnterpriseReadEliminationPhase extends BasePhase<CoreProviders> {
    public EnterpriseReadEliminationPhase(CanonicalizerPhase canonicalizer, boolean considerGuards, boolean processLoops) {
    }
}
