/*
 * Builds the report entry for a read of a static field. describe names the field. toDebugMap lists
 * the field, its type and kind, the position, type state, the base class's uses, observers and
 * inputs, and saturation.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.LoadFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.HashMap;
import java.util.Map;

public class StaticLoadReport extends TypeFlowNode<LoadFieldTypeFlow.LoadStaticFieldTypeFlow> {

    StaticLoadReport(LoadFieldTypeFlow.LoadStaticFieldTypeFlow flow, boolean skipped) {
        super(flow, skipped);
    }

    @Override
    public String describe() {
        return "StaticLoad(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        AnalysisField field = flow.field();
        // Unlike the instance load report, this records no method, context or receiver. A HashMap
        // leaves key order unspecified.
        Map<String, Object> properties = new HashMap<>();
        properties.put("field", field.format("%H.%n"));
        properties.put("type", field.format("%T"));
        properties.put("kind", field.format("%f"));
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));
        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        properties.put("saturated", flow.isSaturated());
        return properties;
    }
}
