/*
 * Wraps an all-instantiated type flow for the report. describe labels it with the declared type's
 * name. toDebugMap collects its neighbours and type state into an unordered HashMap, without the
 * method, context and saturation entries that the base map has.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.AllInstantiatedTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class AllInstantiatedFlowNode extends TypeFlowNode<AllInstantiatedTypeFlow> {

    AllInstantiatedFlowNode(AllInstantiatedTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "AllInstantiated(" + flow.getDeclaredType().getName() + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("typestate", getTypeState());
        return map;
    }
}
