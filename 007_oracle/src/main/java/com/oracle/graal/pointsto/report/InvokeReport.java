/*
 * Builds the report entry for a call site. The target method is read once at construction and is
 * used both for the label and for the "target" key. toDebugMap adds the caller method, context,
 * position, type state and the base class's edge lists. It also adds a callees array built from
 * the graphs that getCalleesFlows returns.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.common.data.tree.nodes.ArrayNode;
import com.oracle.common.data.tree.nodes.ObjectNode;
import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class InvokeReport extends TypeFlowNode<InvokeTypeFlow> {

    /**
     * Because this is taken once in the constructor, a later change to the flow's target is not
     * reflected here.
     */
    private final AnalysisMethod method;

    InvokeReport(InvokeTypeFlow flow, boolean skipped) {
        super(flow, skipped);
        this.method = flow.getTargetMethod();
    }

    @Override
    public String describe() {
        return "Invoke(" + method.format("%h.%n(%p)") + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        properties.put("context", flow.context() != null ? flow.context() : "_");
        properties.put("target", method.format("%H.%n(%p)"));
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));

        properties.put("callees", callees(bb));

        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        return properties;
    }

    /**
     * Each callee graph becomes an object with its id and a name: the short signature followed
     * directly by the graph's context. The objects are sorted with the inherited nameOrder and
     * collected into an ArrayNode.
     */
    private ArrayNode callees(BigBang bb) {
        return flow.getCalleesFlows(bb)
            .stream()
            .map(graph -> {
                ObjectNode obj = new ObjectNode();
                obj.putNumber("id", graph.id());
                obj.putString("name", graph.getMethod().format("%h.%n(%p)") + graph.context());
                return obj;
            })
            .sorted(nameOrder)
            .collect(ArrayNode::new, ArrayNode::add, ArrayNode::addAll);
    }
}
