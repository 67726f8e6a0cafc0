/*
 * Report node for a field-sink flow, labelled and mapped from the AnalysisField that its source
 * must be.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.FieldSinkTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldSinkFlowNode extends TypeFlowNode<FieldSinkTypeFlow> {

    FieldSinkFlowNode(FieldSinkTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        AnalysisField field = (AnalysisField) flow.getSource();
        // The label ends with a newline, so when flowName appends a method, that text follows on
        // the next line.
        return "FieldSink: " + field.format("%h.%n") + "\n";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        // Unlike FieldFlowNode, this map has no object or saturation entry; LinkedHashMap keeps
        // the keys in insertion order.
        Map<String, Object> map = new LinkedHashMap<>();
        AnalysisField field = (AnalysisField) flow.getSource();
        map.put("field", field.format("%H.%n"));
        map.put("type", field.format("%T"));
        map.put("kind", field.format("%f"));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        return map;
    }
}
