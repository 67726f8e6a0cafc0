// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/** Conditional elimination repeated until the graph stops changing; the compiler runs it. */
public class IterativeConditionalEliminationPhase extends BasePhase<CoreProviders> {
    public IterativeConditionalEliminationPhase(CanonicalizerPhase canonicalizer, boolean fullSchedule) {
    }
}
