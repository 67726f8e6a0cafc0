/*
 * Report node for a field flow. Both outputs read the field from the flow's source, which must be
 * an AnalysisField or the cast throws.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.FieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldFlowNode extends TypeFlowNode<FieldTypeFlow> {

    FieldFlowNode(FieldTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        AnalysisField field = (AnalysisField) flow.getSource();
        StringBuilder sb = new StringBuilder();
        // The label uses the short holder form, while the debug map below uses the qualified
        // holder form.
        sb.append("Field: ").append(field.format("%h.%n")).append("\n");
        if (flow.object() != null) {
            // Double spaces in the object's text become line breaks in the label.
            sb.append("Object: ").append(flow.object().toString().replace("  ", "\n"));
        }
        return sb.toString();
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new LinkedHashMap<>();
        AnalysisField field = (AnalysisField) flow.getSource();
        map.put("field", field.format("%H.%n"));
        map.put("type", field.format("%T"));
        map.put("kind", field.format("%f"));
        // Static fields never get an object entry, and instance fields get one only when the flow
        // has an object, so readers must allow this key to be missing.
        if (!field.isStatic() && flow.object() != null) {
            map.put("object", flow.object().toString());
        }
        map.put("typestate", getTypeState());
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
