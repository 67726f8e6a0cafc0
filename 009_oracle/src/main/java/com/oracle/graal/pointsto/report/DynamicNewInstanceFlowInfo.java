/*
 * Reports a DynamicNewInstanceTypeFlow with its method, context and allocation context, plus the
 * source position when there is one. The map then adds type state, neighbours and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.DynamicNewInstanceTypeFlow;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicNewInstanceFlowInfo extends FlowInfo<DynamicNewInstanceTypeFlow> {

    DynamicNewInstanceFlowInfo(DynamicNewInstanceTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "DynamicNewInstance";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        // LinkedHashMap keeps keys in insertion order, so the exported map lists them in the order
        // they are put below.
        Map<String, Object> map = new LinkedHashMap<>();
        // graphRef() is used without a null check, so this flow must belong to a method graph or
        // toMap throws NullPointerException.
        map.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        map.put("context", flow.context() != null ? flow.context() : "_");
        map.put("alloc-context", flow.allocationContext() != null ? flow.allocationContext() : "_");
        getSourcePosition().ifPresent((p) -> map.put("src-position", p));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
