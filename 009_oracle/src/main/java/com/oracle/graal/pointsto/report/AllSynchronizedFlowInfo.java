/*
 * Reports an AllSynchronizedTypeFlow under one fixed label, exporting its neighbours, type state
 * and saturation flag but no method, context or declared type.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.AllSynchronizedTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class AllSynchronizedFlowInfo extends FlowInfo<AllSynchronizedTypeFlow> {

    AllSynchronizedFlowInfo(AllSynchronizedTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        // The label is constant, so flows of this kind look alike in neighbour lists and only
        // their ids tell them apart.
        return "AllSynchronized";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new HashMap<>();
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("typestate", getTypeState());
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
