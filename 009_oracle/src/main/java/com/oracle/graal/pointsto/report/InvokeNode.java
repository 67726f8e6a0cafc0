/*
 * Builds report data for one invoke flow. The target method is taken from the flow once at
 * construction and is used for both the short label and the "target" entry. toMap also resolves,
 * through the analysis, the graphs of the methods the call may reach and lists them as sorted JSON
 * objects alongside the flow's type state and linked flows.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class InvokeNode extends FlowInfo<InvokeTypeFlow> {

    /**
     * Captured once in the constructor, so later reports show the target the flow had when this
     * node was built.
     */
    private final AnalysisMethod targetMethod;

    InvokeNode(InvokeTypeFlow flow, boolean registeredForTracking) {
        super(flow, registeredForTracking);
        targetMethod = flow.getTargetMethod();
    }

    @Override
    public String describe() {
        return "Invoke(" + targetMethod.format("%h.%n(%p)") + ")";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis bb) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        // A null context is written as "_" so the key is always present.
        report.put("context", flow.context() == null ? "_" : flow.context());
        report.put("target", targetMethod.format("%H.%n(%p)"));
        getSourcePosition().ifPresent(val -> report.put("src-position", val));
        report.put("callees", buildCallees(bb));
        report.put("typestate", getTypeState());
        report.put("uses", getUses(bb));
        report.put("observers", getObservers(bb));
        report.put("inputs", getInputs(bb));
        return report;
    }

    /**
     * Each callee graph becomes an object holding its id and a name made of the unqualified method
     * signature followed directly by the graph's context text, such as "Foo.bar(int)" plus the
     * context. The objects are sorted with the shared nameComparator and then gathered into one
     * JsonArray; the addAll combiner only matters if the stream is ever split.
     */
    private JsonArray buildCallees(PointsToAnalysis bb) {
        return flow.getCalleesFlows(bb).stream().map(graph -> {
            JsonObject callee = new JsonObject();
            callee.addProperty("id", graph.id());
            callee.addProperty("name", graph.getMethod().format("%h.%n(%p)") + graph.context());
            return callee;
        }).sorted(nameComparator).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }
}
