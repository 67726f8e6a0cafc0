/*
 * Reports a FieldSinkTypeFlow by its source AnalysisField, with a one-line label and an ordered
 * map of the field's name, type and kind plus type state and neighbours. Unlike FieldFlowInfo, it
 * has no object and no saturation entry.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.FieldSinkTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldSinkFlowInfo extends FlowInfo<FieldSinkTypeFlow> {

    FieldSinkFlowInfo(FieldSinkTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        AnalysisField field = (AnalysisField) flow.getSource();
        StringBuilder sb = new StringBuilder();
        // Lowercase %h gives the shorter holder name for the label, while toMap uses %H for the
        // qualified one.
        sb.append("FieldSink: ").append(field.format("%h.%n")).append("\n");
        return sb.toString();
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new LinkedHashMap<>();
        AnalysisField field = (AnalysisField) flow.getSource();
        map.put("field", field.format("%H.%n"));
        map.put("type", field.format("%T"));
        map.put("kind", field.format("%f"));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        return map;
    }
}
