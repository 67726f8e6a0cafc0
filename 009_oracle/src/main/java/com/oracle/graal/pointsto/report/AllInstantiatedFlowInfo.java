/*
 * Reports an AllInstantiatedTypeFlow, labelling it by its declared type's name. Its map holds only
 * neighbours and type state, with none of the method, context or saturation entries that the base
 * FlowInfo map carries.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.AllInstantiatedTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class AllInstantiatedFlowInfo extends FlowInfo<AllInstantiatedTypeFlow> {

    AllInstantiatedFlowInfo(AllInstantiatedTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        // The label uses getName() of the declared type, so the type appears exactly as that name
        // reads, not in the Java form that FilterFlowInfo uses.
        return "AllInstantiated(" + flow.getDeclaredType().getName() + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        // A HashMap gives no fixed key order in the output.
        Map<String, Object> map = new HashMap<>();
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("typestate", getTypeState());
        return map;
    }
}
