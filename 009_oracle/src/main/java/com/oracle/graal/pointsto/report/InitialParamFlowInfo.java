/*
 * Reports an InitialParamTypeFlow using the method it belongs to, read from method() rather than
 * from a graph, with its position, type state, neighbours and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.InitialParamTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class InitialParamFlowInfo extends FlowInfo<InitialParamTypeFlow> {

    InitialParamFlowInfo(InitialParamTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        // The method is part of the label itself, so, for example, position 1 reads
        // InitialParam(1) : followed by the qualified method and its parameters.
        return "InitialParam(" + flow.position() + ") : " + flow.method().format("%H.%n(%p)");
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new HashMap<>();
        map.put("method", flow.method().format("%H.%n(%p)"));
        map.put("position", flow.position());
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
