/*
 * Report node for a formal-return flow. Its constant label "Return" is told apart in neighbour
 * names only by the method that flowName appends.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.FormalReturnTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class FormalReturnFlowNode extends TypeFlowNode<FormalReturnTypeFlow> {

    FormalReturnFlowNode(FormalReturnTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "Return";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        // graphRef is used with no null check, so this map requires the flow to belong to a method
        // graph.
        map.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        map.put("context", flow.context() != null ? flow.context() : "_");
        // Added only when the source is a bytecode position.
        getSourcePosition()
                        .ifPresent(position -> map.put("src-position", position));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
