// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.loops.enterprise;

import jdk.graal.compiler.nodes.spi.LoopsDataProvider;

/** The loop data of the enterprise compiler's loop phases. */
public class EnterpriseLoopsDataProvider implements LoopsDataProvider {

    /** The loops of the graph's control flow graph, which only the compiler computes. */
    @Override
    public jdk.graal.compiler.nodes.loop.LoopsData getLoopsData(jdk.graal.compiler.nodes.StructuredGraph graph) {
        return new jdk.graal.compiler.nodes.loop.LoopsData(jdk.graal.compiler.nodes.cfg.ControlFlowGraph.newBuilder(graph).connectBlocks(true).computeLoops(true).computeFrequency(true).build());
    }
}
