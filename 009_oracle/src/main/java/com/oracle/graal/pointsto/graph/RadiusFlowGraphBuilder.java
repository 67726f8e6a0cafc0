/*
 * Builds the neighbourhood of one type flow: its inputs up to the inbound radius option and its
 * uses up to the outbound radius option, both read from the analysis options. Two depth-limited
 * recursions share one graph builder. One walks inputs with edges pointing into each flow; the
 * other walks uses with edges pointing out.
 */
package com.oracle.graal.pointsto.graph;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.options.PointsToOptionValues;
import com.oracle.graal.pointsto.inspect.graph.FlowGraphBuilder;

public class RadiusFlowGraphBuilder extends AbstractFlowGraphBuilder<TypeFlow<?>> {

    public RadiusFlowGraphBuilder(PointsToAnalysis analysis) {
        super(analysis);
    }

    public FlowGraphBuilder buildNeighborhood(TypeFlow<?> typeFlow) {
        FlowGraphBuilder neighborhoodGraph = FlowGraphBuilder.create(analysis);
        addInputs(typeFlow, neighborhoodGraph,
                PointsToOptionValues.TypeFlowPrinterInRadius.getValue(analysis.getOptions()));
        addOutputs(typeFlow, neighborhoodGraph, PointsToOptionValues.TypeFlowPrinterOutRadius.getValue(analysis.getOptions()));

        return neighborhoodGraph;
    }

    /**
     * With levels 0 only the flow itself is added; with levels 1 its direct inputs are added too,
     * each with an edge into it. No visited set is kept, so a flow reachable along several paths
     * is visited once per path, within the depth limit.
     */
    private FlowGraphBuilder.FlowNode addInputs(TypeFlow<?> typeFlow, FlowGraphBuilder graph, int levels) {
        MethodFlowsGraph methodFlowsGraph = typeFlow.graphRef();
        FlowGraphBuilder.MethodNode methodNode = methodFlowsGraph != null ? graph.methodNode(methodFlowsGraph) : null;
        FlowGraphBuilder.FlowNode graphFlow = graph.getOrAddFlowNode(typeFlow, methodNode);
        if (levels > 0) {
            for (TypeFlow<?> input : typeFlow.getInputs()) {
                FlowGraphBuilder.FlowNode newInput = addInputs(input, graph, levels - 1);
                graph.createEdge(newInput, graphFlow);
            }
        }
        return graphFlow;
    }

    /**
     * Mirrors addInputs over uses, with an edge from the flow to each output.
     */
    private FlowGraphBuilder.FlowNode addOutputs(TypeFlow<?> typeFlow, FlowGraphBuilder graph, int levels) {
        MethodFlowsGraph methodFlowsGraph = typeFlow.graphRef();
        FlowGraphBuilder.MethodNode methodNode = methodFlowsGraph != null ? graph.methodNode(methodFlowsGraph) : null;
        FlowGraphBuilder.FlowNode graphFlow = graph.getOrAddFlowNode(typeFlow, methodNode);
        if (levels > 0) {
            for (TypeFlow<?> output : typeFlow.getUses()) {
                FlowGraphBuilder.FlowNode newOutput = addOutputs(output, graph, levels - 1);
                graph.createEdge(graphFlow, newOutput);
            }
        }
        return graphFlow;
    }

    @Override
    public FlowGraphBuilder buildGraph(TypeFlow<?> graph) {
        return buildNeighborhood(graph);
    }

}
