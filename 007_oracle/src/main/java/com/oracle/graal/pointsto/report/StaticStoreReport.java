/*
 * Builds the report entry for a write to a static field. It carries the same keys as the static
 * load report, but uses a LinkedHashMap so the keys keep the order in which they are put.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.StoreFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class StaticStoreReport extends TypeFlowNode<StoreFieldTypeFlow.StoreStaticFieldTypeFlow> {

    StaticStoreReport(StoreFieldTypeFlow.StoreStaticFieldTypeFlow flow, boolean skipped) {
        super(flow, skipped);
    }

    @Override
    public String describe() {
        return "StaticStore(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> properties = new LinkedHashMap<>();
        AnalysisField field = flow.field();
        // The field comes first and the source position second, before type and kind, so the order
        // of entries differs from the static load report.
        properties.put("field", field.format("%H.%n"));
        getSourcePosition().ifPresent(position -> properties.put("src-position", position));
        properties.put("type", field.format("%T"));
        properties.put("kind", field.format("%f"));
        properties.put("typestate", getTypeState());
        properties.put("uses", getUses(bb));
        properties.put("observers", getObservers(bb));
        properties.put("inputs", getInputs(bb));
        properties.put("saturated", flow.isSaturated());
        return properties;
    }
}
