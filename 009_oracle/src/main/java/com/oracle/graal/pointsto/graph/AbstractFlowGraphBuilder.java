package com.oracle.graal.pointsto.graph;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.inspect.graph.FlowGraphBuilder;

/**
 * Common base for builders that render part of the analysis flow graph for inspection; T is the
 * query or graph to render.
 */
abstract class AbstractFlowGraphBuilder<T> {
    final PointsToAnalysis analysis;

    AbstractFlowGraphBuilder(PointsToAnalysis analysis) {
        this.analysis = analysis;
    }

    /**
     * Build a {@link FlowGraphBuilder} containing the graph representation for the {@code graph}
     * object supplied by the concrete implementations.
     */
    public abstract FlowGraphBuilder buildGraph(T graph);
}
