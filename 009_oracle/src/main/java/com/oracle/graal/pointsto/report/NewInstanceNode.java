/*
 * Builds report data for one object-allocation flow: describe labels it with the allocated type's
 * unqualified name, and toMap records the method, context, fully qualified type, type state,
 * linked flows and saturation flag in an ordered map.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.NewInstanceTypeFlow;

import java.util.LinkedHashMap;
import java.util.Map;

public class NewInstanceNode extends FlowInfo<NewInstanceTypeFlow> {

    NewInstanceNode(NewInstanceTypeFlow flow, boolean enabled) {
        super(flow, enabled);
    }

    @Override
    public String describe() {
        // toJavaName(false) gives the unqualified name for the short label, while toMap passes
        // true to get the fully qualified one.
        return "NewInstance(" + flow.getDeclaredType().toJavaName(false) + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        Map<String, Object> report = new LinkedHashMap<>();
        // A flow with no graph reference is reported with "_" as its method.
        report.put("method", flow.graphRef() != null ? flow.graphRef().getMethod().format("%H.%n(%p)") : "_");
        report.put("context", flow.context() == null ? "_" : flow.context());
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("type", flow.getDeclaredType().toJavaName(true));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        report.put("saturated", flow.isSaturated());
        return report;
    }
}
