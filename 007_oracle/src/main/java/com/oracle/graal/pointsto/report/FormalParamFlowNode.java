/*
 * Report node for a formal-parameter flow, labelled by its parameter position, e.g. position 0
 * prints Param(0).
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.FormalParamTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class FormalParamFlowNode extends TypeFlowNode<FormalParamTypeFlow> {

    FormalParamFlowNode(FormalParamTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "Param(" + flow.position() + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        // Without a graph the method entry is "_", the same placeholder that the context key uses.
        map.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "_");
        map.put("context", flow.context() != null ? flow.context() : "_");
        // The same position value that the label shows, stored under its own key.
        map.put("position", flow.position());
        // Added only when the flow's source is a bytecode position.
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
