// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.StructuredGraph;

public class Phase extends BasePhase<CoreProviders> {
    /**
     * Nothing calls this here; in the compiler, Phase runs this from apply.
     */
    protected void run(StructuredGraph graph) {}
}
