/*
 * Builds report data for one static-field load flow. describe labels it with the field's
 * unqualified holder and name, and toMap records the field facts, type state, linked flows and
 * saturation flag.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.LoadFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.HashMap;
import java.util.Map;

public class StaticLoadNode extends FlowInfo<LoadFieldTypeFlow.LoadStaticFieldTypeFlow> {

    StaticLoadNode(LoadFieldTypeFlow.LoadStaticFieldTypeFlow flow, boolean registeredForTracking) {
        super(flow, registeredForTracking);
    }

    @Override
    public String describe() {
        return "StaticLoad(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        AnalysisField field = flow.field();
        // A HashMap, so the order of keys in the result is not fixed.
        Map<String, Object> report = new HashMap<>();
        // Unlike the instance load report, no method, context or receiver entries are written
        // here.
        report.put("field", field.format("%H.%n"));
        report.put("type", field.format("%T"));
        report.put("kind", field.format("%f"));
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        report.put("saturated", flow.isSaturated());
        return report;
    }
}
