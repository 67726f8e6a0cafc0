/*
 * Drops class-initialization checks that repeat an earlier one for the same type. The iterator
 * first collects them over the whole graph. Each one still alive is then cut off from its
 * exception edge and deleted together with any floating inputs left unused.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;

final class ClassInitializationEliminationPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        ClassInitializationEliminationIterator iterator = new ClassInitializationEliminationIterator(graph.start(), providers);
        iterator.apply();
        for (EnsureClassInitializedNode initNode : iterator.nodesToBeRemoved) {
            // A node collected here may already be dead from an earlier removal in this loop, and
            // it is not killed a second time.
            if (initNode.isAlive()) {
                GraphUtil.unlinkAndKillExceptionEdge(initNode);
                GraphUtil.killWithUnusedFloatingInputs(initNode);
            }
        }
    }
}
