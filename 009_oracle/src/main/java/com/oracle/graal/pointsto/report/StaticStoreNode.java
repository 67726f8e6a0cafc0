/*
 * Builds report data for one static-field store flow: describe labels it with the field's
 * unqualified holder and name, and toMap records the field facts, type state, linked flows and
 * saturation flag in insertion order.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.StoreFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class StaticStoreNode extends FlowInfo<StoreFieldTypeFlow.StoreStaticFieldTypeFlow> {

    StaticStoreNode(StoreFieldTypeFlow.StoreStaticFieldTypeFlow flow, boolean registeredForTracking) {
        super(flow, registeredForTracking);
    }

    @Override
    public String describe() {
        return "StaticStore(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        // LinkedHashMap keeps insertion order, so the field name comes first and the source
        // position, when present, follows it.
        Map<String, Object> report = new LinkedHashMap<>();
        AnalysisField field = flow.field();
        // No method, context or receiver entries are written for static stores.
        report.put("field", field.format("%H.%n"));
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("type", field.format("%T"));
        report.put("kind", field.format("%f"));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        report.put("saturated", flow.isSaturated());
        return report;
    }
}
