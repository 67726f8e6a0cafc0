/*
 * Reports a FieldTypeFlow by looking up the AnalysisField it came from. The label gives the field
 * and its object; an ordered map gives the field's name, type and kind, its object, type state,
 * neighbours and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.FieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldFlowInfo extends FlowInfo<FieldTypeFlow> {

    FieldFlowInfo(FieldTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        // The cast assumes getSource() of a field flow is an AnalysisField; any other source
        // throws ClassCastException.
        AnalysisField field = (AnalysisField) flow.getSource();
        StringBuilder sb = new StringBuilder();
        sb.append("Field: ").append(field.format("%h.%n")).append("\n");
        if (flow.object() != null) {
            sb.append("Object: ").append(flow.object().toString().replace("  ", "\n"));
        }
        return sb.toString();
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new LinkedHashMap<>();
        AnalysisField field = (AnalysisField) flow.getSource();
        // The map uses %H for the qualified holder, while describe uses lowercase %h for the
        // shorter one.
        map.put("field", field.format("%H.%n"));
        map.put("type", field.format("%T"));
        map.put("kind", field.format("%f"));
        // Static fields never get an object entry, and instance fields get one only when the flow
        // has an object.
        if (!field.isStatic() && flow.object() != null) {
            map.put("object", flow.object().toString());
        }
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;

    }

}
