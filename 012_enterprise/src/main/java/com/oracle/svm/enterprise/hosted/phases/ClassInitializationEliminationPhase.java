/*
 * Walks the graph from its start node to collect class-initialization checks, then deletes each
 * one that is still present.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;

final class ClassInitializationEliminationPhase extends BasePhase<CoreProviders> {

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        ClassInitializationCollector finder = new ClassInitializationCollector(graph.start(), context);
        finder.apply();

        // Remove the initialization checks collected by the walk that are still in the graph.
        for (EnsureClassInitializedNode node : finder.ensureInitializedNodes) {
            // A collected node may already be dead because of earlier changes, so only live ones
            // are removed.
            if (node.isAlive()) {
                // The exception edge is detached first. Then the node is killed along with any
                // floating inputs that have no other use.
                GraphUtil.unlinkAndKillExceptionEdge(node);
                GraphUtil.killWithUnusedFloatingInputs(node);
            }
        }
    }

}
