/*
 * Builds report data for one instance-field store flow. describe labels it with the field's
 * unqualified holder and name, and toMap gathers the enclosing method, context, field facts, type
 * state, linked flows, receiver and saturation flag into an ordered map.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.StoreFieldTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstanceStoreNode extends FlowInfo<StoreFieldTypeFlow.StoreInstanceFieldTypeFlow> {

    InstanceStoreNode(StoreFieldTypeFlow.StoreInstanceFieldTypeFlow flow, boolean registeredForTracking) {
        super(flow, registeredForTracking);
    }

    @Override
    public String describe() {
        return "InstanceStore(" + flow.field().format("%h.%n") + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        // LinkedHashMap keeps insertion order, so readers of the map see method and context first,
        // then position, field facts and the flow links.
        Map<String, Object> report = new LinkedHashMap<>();
        AnalysisField field = flow.field();
        // Here graphRef is not checked for null, so the flow must belong to a graph; otherwise
        // this line throws NullPointerException.
        report.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        report.put("context", flow.context() == null ? "_" : flow.context());
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("field", field.format("%H.%n"));
        report.put("type", field.format("%T"));
        report.put("kind", field.format("%f"));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        report.put("receiver", describeFlow(bb, flow.receiver()));
        report.put("saturated", flow.isSaturated());
        return report;
    }
}
