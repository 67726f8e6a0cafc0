/*
 * Removes class-initialization checks already made by an earlier check for the same type on every
 * path reaching them. ClassInitCollector finds these nodes, and each still-live one is then
 * deleted from the graph.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;

final class RedundantInitRemovalPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        ClassInitCollector collector = new ClassInitCollector(graph.start(), context);
        collector.apply();
        for (EnsureClassInitializedNode node : collector.initNodes) {
            // Unlinking an earlier node's exception edge can kill nodes on that branch, which may
            // include other collected nodes.
            if (node.isAlive()) {
                // The exception edge is detached first so that the node can then be killed as a
                // plain fixed node, along with floating inputs left unused.
                GraphUtil.unlinkAndKillExceptionEdge(node);
                GraphUtil.killWithUnusedFloatingInputs(node);
            }
        }
    }
}
