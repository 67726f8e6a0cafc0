package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;

/**
 * Removes {@link EnsureClassInitializedNode}s whose type is already known to be initialized on
 * every path leading to them, because an earlier initialization check of the same type (or of a
 * subtype) has been passed.
 */
final class ClassInitializationEliminationPhase extends BasePhase<CoreProviders> {

    ClassInitializationEliminationPhase() {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // The walk starts at the graph start with an empty set of initialized types. Merges keep
        // only the types that are initialized on every incoming path.
        InitCheckCollector collector = new InitCheckCollector(graph.start(), context);
        collector.apply();

        for (var initNode : collector.initNodes) {
            // A node may already have been killed while an earlier node was removed, and killing
            // it twice would fail.
            if (initNode.isAlive()) {
                // The exception edge is cut first, because a node that still has an exception
                // successor cannot be deleted as a plain fixed node.
                GraphUtil.unlinkAndKillExceptionEdge(initNode);
                GraphUtil.killWithUnusedFloatingInputs(initNode);
            }
        }
    }
}
