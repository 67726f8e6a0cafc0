/*
 * Deletes class-initialization checks that a collector, started at the graph's start node, marks
 * as redundant. Each marked node still alive has its exception edge unlinked and is then killed
 * along with floating inputs left unused.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;

/**
 * Removes the {@link EnsureClassInitializedNode}s that a walk over the graph proves redundant.
 */
final class ClassInitializationEliminationPhase extends BasePhase<CoreProviders> {

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        RedundantClassInitializationCollector collector = new RedundantClassInitializationCollector(graph.start(), context);
        collector.apply();
        for (EnsureClassInitializedNode node : collector.redundantNodes) {
            // Nodes no longer alive are skipped, so the unlink and kill steps only touch nodes
            // still in the graph.
            if (node.isAlive()) {
                GraphUtil.unlinkAndKillExceptionEdge(node);
                GraphUtil.killWithUnusedFloatingInputs(node);
            }
        }
    }
}
