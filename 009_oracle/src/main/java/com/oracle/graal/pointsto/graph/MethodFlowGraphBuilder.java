/*
 * Renders one method's flows graph for inspection. Each non-null flow of the linearized graph is
 * added, and from it the builder recursively adds the flows it reaches through uses, observers,
 * invoke parameters and actual returns. A per-slot array caches the node made for each flow, so a
 * flow reached several ways is added once and cycles stop. Use edges are plain, observer edges get
 * a label and a fixed style, and invoke edges go through connect with a parameter or return label.
 */
package com.oracle.graal.pointsto.graph;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.ActualReturnTypeFlow;
import com.oracle.graal.pointsto.flow.ArrayElementsTypeFlow;
import com.oracle.graal.pointsto.flow.FieldTypeFlow;
import com.oracle.graal.pointsto.flow.FormalParamTypeFlow;
import com.oracle.graal.pointsto.flow.FormalReturnTypeFlow;
import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.flow.LoadFieldTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.OffsetLoadTypeFlow;
import com.oracle.graal.pointsto.flow.OffsetStoreTypeFlow;
import com.oracle.graal.pointsto.flow.StoreFieldTypeFlow;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.inspect.graph.FlowGraphBuilder;
import com.oracle.graal.pointsto.inspect.graph.GraphModel;

import java.util.stream.IntStream;

public class MethodFlowGraphBuilder extends AbstractFlowGraphBuilder<MethodFlowsGraph> {

    public MethodFlowGraphBuilder(PointsToAnalysis analysis) {
        super(analysis);
    }

    public FlowGraphBuilder buildMethodGraph(MethodFlowsGraph methodFlowGraph) {

        FlowGraphBuilder flowGraphBuilder = FlowGraphBuilder.create(analysis);
        FlowGraphBuilder.MethodNode methodNode = flowGraphBuilder.methodNode(methodFlowGraph);
        // Indexed by each flow's slot, so every slot visited must be below the linearized graph's
        // length.
        FlowGraphBuilder.FlowNode[] flowNodes = new FlowGraphBuilder.FlowNode[methodFlowGraph.linearizedGraph.length];

        for (TypeFlow<?> typeFlow : methodFlowGraph.linearizedGraph) {
            if (typeFlow == null)
                continue;

            // A flow already added through recursion from an earlier entry is returned straight
            // from the cache.
            addFlowNode(typeFlow, flowNodes, flowGraphBuilder, methodNode);
        }

        return flowGraphBuilder;
    }

    private FlowGraphBuilder.FlowNode addFlowNode(TypeFlow<?> typeFlow,
                                                  FlowGraphBuilder.FlowNode[] flowNodes,
                                                  FlowGraphBuilder flowGraphBuilder,
                                                  FlowGraphBuilder.MethodNode methodNode) {
        int typeFlowSlot = typeFlow.getSlot();
        if (flowNodes[typeFlowSlot] != null) {
            return flowNodes[typeFlowSlot];
        }

        FlowGraphBuilder.FlowNode typeFlowNode = flowGraphBuilder.getOrAddFlowNode(typeFlow, methodNode);
        // Cached before neighbours are visited, so a cycle leading back to this flow returns this
        // node instead of recursing again.
        flowNodes[typeFlowSlot] = typeFlowNode;

        // Each use becomes an outgoing edge, except the ones the first branch leaves out and uses
        // that belong to no method graph.
        for (TypeFlow<?> output : typeFlow.getUses()) {
            if (output instanceof FieldTypeFlow || output instanceof ArrayElementsTypeFlow ||
                    typeFlow instanceof FormalReturnTypeFlow || output instanceof FormalParamTypeFlow) {
                /*
                 * Field and array element flows, uses of formal return flows and formal parameter
                 * flows are left out of the graph.
                 */
                continue;
            } else if (output instanceof InvokeTypeFlow) {
                // An invoke reached as a use is linked with the label p(0) instead of a plain
                // edge.
                flowGraphBuilder.connect(typeFlowNode, addFlowNode(output, flowNodes, flowGraphBuilder, methodNode), "p(0)");
            } else if (output.graphRef() == null) {
                /* Skip flows that belong to no method graph. */
                continue;
            } else {
                FlowGraphBuilder.FlowNode outputNode = addFlowNode(output, flowNodes, flowGraphBuilder, methodNode);
                if (outputNode != null) {
                    flowGraphBuilder.createEdge(typeFlowNode, outputNode);
                }
            }
        }

        // Observers are added whether or not they belong to a method graph. The edge is labelled
        // rec for instance field loads and stores and for offset loads and stores, and obs for all
        // others.
        typeFlow.getObservers().forEach(observer -> {
            FlowGraphBuilder.FlowNode observerNode = addFlowNode(observer, flowNodes, flowGraphBuilder, methodNode);
            String edgeLabel = "obs";
            if (observer instanceof LoadFieldTypeFlow.LoadInstanceFieldTypeFlow ||
                    observer instanceof StoreFieldTypeFlow.StoreInstanceFieldTypeFlow ||
                    observer instanceof OffsetLoadTypeFlow ||
                    observer instanceof OffsetStoreTypeFlow) {
                edgeLabel = "rec";
            }
            flowGraphBuilder.createEdge(typeFlowNode, observerNode, edgeLabel,
                    new GraphModel.EdgeStyle("#000080", "solid", "#000080"));
        });

        if (typeFlow instanceof InvokeTypeFlow) {
            InvokeTypeFlow invoke = (InvokeTypeFlow) typeFlow;
            // Parameters are walked by position and null slots are skipped, so the label index
            // matches the parameter position; e.g. the third parameter is labelled p(2).
            IntStream.range(0, invoke.getActualParameters().length)
                    .filter(i -> invoke.getActualParameter(i) != null)
                    .forEach(i  -> {
                        TypeFlow<?> actualParameter = invoke.getActualParameter(i);
                        // An all-instantiated parameter is looked up through flowNode rather than
                        // added recursively. It is therefore not cached in flowNodes, and its edge
                        // into the invoke has no label.
                        if (actualParameter.isAllInstantiated()) {
                            flowGraphBuilder.createEdge(flowGraphBuilder.flowNode(actualParameter), typeFlowNode);
                        } else {
                            flowGraphBuilder.connect(addFlowNode(actualParameter, flowNodes, flowGraphBuilder, methodNode),
                                    typeFlowNode, "p(" + i + ")");
                        }
                    });

            // When present, the actual return is linked from the invoke with the label ret.
            ActualReturnTypeFlow actualReturn = invoke.getActualReturn();
            if (actualReturn != null) {
                flowGraphBuilder.connect(typeFlowNode, addFlowNode(actualReturn, flowNodes, flowGraphBuilder, methodNode), "ret");
            }
        }

        // This is the node stored for this slot before the neighbours were visited.
        return flowNodes[typeFlowSlot];

    }

    @Override
    public FlowGraphBuilder buildGraph(MethodFlowsGraph graph) {
        return buildMethodGraph(graph);
    }


}
