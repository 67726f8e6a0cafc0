/*
 * Removes class initialization checks that InitializationCheckAnalysis, run from the graph's start
 * node, reports in its checkNodes collection. The check nodes are only removed after the analysis
 * has finished, not while it walks the graph.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;

/**
 * Remove {@link EnsureClassInitializedNode class initialization check nodes} that are provably
 * redundant.
 */
final class ClassInitializationEliminationPhase extends BasePhase<CoreProviders> {

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        InitializationCheckAnalysis analysis = new InitializationCheckAnalysis(graph.start(), providers);
        analysis.apply();

        for (EnsureClassInitializedNode checkNode : analysis.checkNodes) {
            // Nodes already removed from the graph by earlier removals in this loop are skipped,
            // so each check is killed at most once.
            if (checkNode.isAlive()) {
                // The exception edge is detached and killed first, so the node no longer has an
                // exception successor when it and its now unused floating inputs are deleted.
                GraphUtil.unlinkAndKillExceptionEdge(checkNode);
                GraphUtil.killWithUnusedFloatingInputs(checkNode);
            }
        }
    }
}
