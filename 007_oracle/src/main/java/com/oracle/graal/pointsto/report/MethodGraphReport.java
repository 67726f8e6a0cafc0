/*
 * Wraps one method flows graph so it can be labelled and exported. The private constructor leaves
 * of as the only way to create one. describe gives a text label, and toProperties lists the
 * method's kind, holder, name, parameters, return type, context and callers. Each caller entry
 * also holds the id of the flow that this graph's invokeFlow returns for that caller.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.common.data.tree.nodes.ArrayNode;
import com.oracle.common.data.tree.nodes.ObjectNode;
import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MethodGraphReport {

    private final MethodFlowsGraph graph;

    public static MethodGraphReport of(MethodFlowsGraph graph) {
        return new MethodGraphReport(graph);
    }

    private MethodGraphReport(MethodFlowsGraph graph) {
        this.graph = graph;
    }

    public MethodFlowsGraph getGraph() {
        return graph;
    }

    public int getId() {
        return graph.id();
    }

    public String describe() {
        AnalysisMethod method = graph.getMethod();
        // A method that is both a root and an entry point gets both markers, " (R)  (E) ", before
        // the signature, and the context goes on a second line.
        return (method.isRootMethod() ? " (R) " : "") + (method.isEntryPoint() ? " (E) " : "")
            + method.format("%H.%n(%p)") + "\n" + graph.context();
    }

    public Map<String, Object> toProperties(BigBang bb) {
        AnalysisMethod method = graph.getMethod();
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("kind", method.format("%f"));
        properties.put("holder", method.format("%H"));
        properties.put("name", method.format("%n"));
        properties.put("params", method.format("%P"));
        properties.put("return", method.format("%R"));
        properties.put("context", graph.context());
        properties.put("callers", callers(bb));
        return properties;
    }

    private ArrayNode callers(BigBang bb) {
        return graph.callers(bb)
            .stream()
            .map(graph -> {
                ObjectNode obj = new ObjectNode();
                obj.putNumber("id", graph.id());
                obj.putString("name", graph.getMethod().format("%h.%n(%p)") + graph.context());
                // invokeFlow must return a flow for each caller, because its id is read without a
                // check.
                obj.putNumber("invokeId", this.graph.invokeFlow(graph, bb).id());
                return obj;
            })
            .sorted(TypeFlowNode.nameOrder)
            .collect(ArrayNode::new, ArrayNode::add, ArrayNode::addAll);
    }
}
