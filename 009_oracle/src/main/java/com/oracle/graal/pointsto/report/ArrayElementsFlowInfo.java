/*
 * Reports an ArrayElementsTypeFlow together with the object whose elements it models, as a
 * multi-line label and as a map with type state, neighbours and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.ArrayElementsTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class ArrayElementsFlowInfo extends FlowInfo<ArrayElementsTypeFlow> {

    ArrayElementsFlowInfo(ArrayElementsTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("ArrayElementsFlow\n");
        if (flow.object() != null) {
            // Double spaces in the object's text become line breaks, so each part of that text
            // starts its own line of the label.
            sb.append("object: ").append(flow.object().toString().replace("  ", "\n"));
        }
        return sb.toString();
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new HashMap<>();
        // With no object, the placeholder " _ " keeps the key present in the map.
        map.put("object", flow.object() != null ? flow.object().toString() : " _ ");
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
