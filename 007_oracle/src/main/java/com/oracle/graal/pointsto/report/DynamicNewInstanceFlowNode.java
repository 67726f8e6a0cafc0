/*
 * Report node for a dynamic new-instance flow: a fixed label plus a debug map whose keys keep
 * insertion order.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.DynamicNewInstanceTypeFlow;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicNewInstanceFlowNode extends TypeFlowNode<DynamicNewInstanceTypeFlow> {

    DynamicNewInstanceFlowNode(DynamicNewInstanceTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "DynamicNewInstance";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        // LinkedHashMap keeps keys in the order they are put, so method and contexts come before
        // type state and neighbours.
        Map<String, Object> map = new LinkedHashMap<>();
        // graphRef is dereferenced with no null check here, so this map requires the flow to
        // belong to a method graph.
        map.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        map.put("context", flow.context() != null ? flow.context() : "_");
        map.put("alloc-context", flow.allocationContext() != null ? flow.allocationContext() : "_");
        // The source-position key is added only when the flow's source is a bytecode position.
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
