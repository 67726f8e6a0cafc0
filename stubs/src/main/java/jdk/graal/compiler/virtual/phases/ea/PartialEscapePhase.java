// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.virtual.phases.ea;

import jdk.graal.compiler.phases.BasePhase;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class PartialEscapePhase extends BasePhase<CoreProviders> {
    public PartialEscapePhase(boolean arg0, CanonicalizerPhase arg1, OptionValues arg2) {
    }


    protected void run(StructuredGraph graph, CoreProviders providers) {
    }
}
