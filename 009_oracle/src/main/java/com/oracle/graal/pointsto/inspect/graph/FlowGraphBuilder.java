/*
 * Builds a graph model of type-flow nodes and method-graph nodes from a points-to analysis,
 * reusing nodes by id. getOrAddFlowNode and methodNode first look the id up as a decimal string
 * and return the node already present; otherwise they wrap the flow in a FlowInfo, or the method
 * graph in a MethodGraphReport, and add a new node. A flow node can be nested under a method node
 * through its parent. connect adds an edge whose style depends on the flow types at its ends.
 * Nodes for invoke flows get a custom fill colour, and edges touching an invoke flow get custom
 * line and arrow colours; all other nodes and edges get a null style.
 */
package com.oracle.graal.pointsto.inspect.graph;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.report.FlowInfo;
import com.oracle.graal.pointsto.report.MethodGraphReport;

/**
 * Builds points-to inspection graphs.
 */
public final class FlowGraphBuilder extends GraphModel {

    private final PointsToAnalysis analysis;

    public static FlowGraphBuilder create(PointsToAnalysis analysis) {
        return new FlowGraphBuilder(analysis);
    }

    public static class FlowNode extends Node {

        private final FlowInfo<?> node;

        FlowNode(FlowInfo<?> node, MethodNode parent, PointsToAnalysis analysis) {
            // The id is the decimal flow id, the label comes from describe, the info map from
            // toMap, and the style from nodeStyle.
            super(String.valueOf(node.getFlowId()), node.describe(), parent, node.toMap(analysis), nodeStyle(analysis, node.getFlow()));
            this.node = node;
        }

        public TypeFlow<?> getFlow() {
            return node.getFlow();
        }

    }

    public static class MethodNode extends Node {

        private final MethodGraphReport method;

        MethodNode(MethodGraphReport method, PointsToAnalysis analysis) {
            super(String.valueOf(method.getId()), method.describeGraph(), method.toReport(analysis));
            this.method = method;
        }

        public MethodFlowsGraph getGraph() {
            return method.getGraph();
        }

    }

    private FlowGraphBuilder(PointsToAnalysis analysis) {
        this.analysis = analysis;
    }

    public FlowNode flowNode(TypeFlow<?> flow) {
        // Adds the flow without a parent method node, so it is drawn at top level.
        return getOrAddFlowNode(flow, null);
    }

    public FlowNode getOrAddFlowNode(TypeFlow<?> flow, MethodNode parent) {
        // For flow id 42 the key is "42"; a second call returns the same node and keeps the parent
        // given on the first call.
        if (hasNode(flow.id())) {
            return (FlowNode) getNode(flow.id());
        }
        // The cast holds because addNode returns the node it was given.
        return (FlowNode) addNode(new FlowNode(FlowInfo.forFlow(analysis, flow), parent, analysis));
    }

    public MethodNode methodNode(MethodFlowsGraph graph) {
        if (hasNode(graph.id())) {
            return (MethodNode) getNode(graph.id());
        }
        return (MethodNode) addNode(new MethodNode(MethodGraphReport.forGraph(graph), analysis));
    }

    public Edge connect(FlowNode source, FlowNode target, String label) {
        // The edge id is built from the two node ids, so connecting the same pair again replaces
        // the earlier edge and its label.
        return createEdge(source, target, label, edgeStyle(analysis, source, target));
    }

    // custom styling for node styling

    private static final NodeStyle invokeNodeStyle = new NodeStyle("#8DEAA0");

    /**
     * Returns null for any flow that is not an InvokeTypeFlow, leaving that node without a style.
     */
    private static NodeStyle nodeStyle(PointsToAnalysis analysis, TypeFlow<?> flow) {
        if (flow instanceof InvokeTypeFlow) {
            return invokeNodeStyle;
        }
        return null;
    }

    // custom styling for edge styling

    private static final EdgeStyle invokeEdgeStyle = new EdgeStyle("#ff0000", "#ff0000");

    private static EdgeStyle edgeStyle(PointsToAnalysis analysis, FlowNode source, FlowNode target) {
        return edgeStyle(analysis, source.getFlow(), target.getFlow());
    }

    private static EdgeStyle edgeStyle(PointsToAnalysis analysis, TypeFlow<?> source, TypeFlow<?> target) {
        // One invoke endpoint is enough: an edge into or out of an invoke flow gets the invoke
        // style.
        if (source instanceof InvokeTypeFlow || target instanceof InvokeTypeFlow) {
            return invokeEdgeStyle;
        }
        return null;
    }

}
