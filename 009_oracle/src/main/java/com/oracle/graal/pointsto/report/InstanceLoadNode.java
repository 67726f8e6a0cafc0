/*
 * Builds report data for one instance-field load flow of the points-to analysis. describe gives a
 * short label from the field's unqualified holder and name, and toMap collects the enclosing
 * method, context, source position, field facts, type state and the flow's linked flows into a
 * map. The flow is held by the FlowInfo base and is read again on every call, so each report
 * reflects the flow's state when toMap runs.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.LoadFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.HashMap;
import java.util.Map;

public class InstanceLoadNode extends FlowInfo<LoadFieldTypeFlow.LoadInstanceFieldTypeFlow> {

    InstanceLoadNode(LoadFieldTypeFlow.LoadInstanceFieldTypeFlow flow, boolean registeredForTracking) {
        super(flow, registeredForTracking);
    }

    @Override
    public String describe() {
        return "InstanceLoad(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        AnalysisField field = flow.field();
        // A HashMap is used here, so key order in the result is not fixed, unlike the
        // LinkedHashMap-based store reports.
        Map<String, Object> report = new HashMap<>();
        // A flow without a graph reference is reported with "_" as its method instead of failing.
        report.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "_");
        report.put("context", flow.context() == null ? "_" : flow.context());
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("field", field.format("%H.%n"));
        report.put("type", field.format("%T"));
        report.put("kind", field.format("%f"));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        // The receiver flow is rendered through the shared describeFlow helper rather than as a
        // raw object.
        report.put("receiver", describeFlow(bb, flow.receiver()));
        report.put("saturated", flow.isSaturated());
        return report;
    }
}
