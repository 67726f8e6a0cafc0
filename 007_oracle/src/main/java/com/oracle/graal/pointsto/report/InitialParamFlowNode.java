/*
 * Report node for an initial-parameter flow, which names its method directly rather than through a
 * graph.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.InitialParamTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class InitialParamFlowNode extends TypeFlowNode<InitialParamTypeFlow> {

    InitialParamFlowNode(InitialParamTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        // For example, position 1 prints InitialParam(1) : followed by the method's qualified
        // holder, name and parameter types.
        return "InitialParam(" + flow.position() + ") : " + flow.method().format("%H.%n(%p)");
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        // The method is taken from flow.method(), not graphRef, and the map has no context or
        // source-position key.
        map.put("method", flow.method().format("%H.%n(%p)"));
        map.put("position", flow.position());
        map.put("typestate", getTypeState());
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
