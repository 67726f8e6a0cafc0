/*
 * Reports a FilterTypeFlow: the label names the filter type in Java form. The map adds the filter
 * type, the isAssignable and includeNull flags, and the usual source position, type state,
 * neighbours and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.FilterTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class FilterFlowInfo extends FlowInfo<FilterTypeFlow> {

    FilterFlowInfo(FilterTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "Filter(" + flow.getDeclaredType().toJavaName(false) + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new HashMap<>();
        // A flow with no graph gets the text "null" as its method, rather than the "_" placeholder
        // used for context.
        map.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "null");
        map.put("context", flow.context() != null ? flow.context() : "_");
        map.put("filtertype", flow.getDeclaredType());
        map.put("isAssignable", flow.isAssignable());
        map.put("includeNull", flow.includeNull());
        getSourcePosition().ifPresent((p) -> map.put("src-position", p));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
