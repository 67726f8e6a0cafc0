/*
 * Reports a FormalParamTypeFlow by its parameter position, with a map of method, context,
 * position, source position, type state, neighbours and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.FormalParamTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class FormalParamFlowInfo extends FlowInfo<FormalParamTypeFlow> {

    FormalParamFlowInfo(FormalParamTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        // For example, position 0 gives the label Param(0).
        return "Param(" + flow.position() + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new HashMap<>();
        // A flow without a graph gets "_" as its method, so the map is still built for such a
        // flow.
        map.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "_");
        map.put("context", flow.context() != null ? flow.context() : "_");
        map.put("position", flow.position());
        getSourcePosition().ifPresent((p) -> map.put("src-position", p));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
