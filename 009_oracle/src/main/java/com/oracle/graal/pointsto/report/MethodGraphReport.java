/*
 * Wraps a single method flows graph to produce its report entry. forGraph is the only way to
 * create one, and the wrapper keeps just the graph, so id, description and report are all read
 * from it on demand. toReport lists the method's signature parts and context, plus every caller
 * graph found by the analysis, with the id of the invoke flow that links that caller to this
 * graph.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects information about a method graph.
 */
public final class MethodGraphReport {
    private final MethodFlowsGraph graph;

    public static MethodGraphReport forGraph(MethodFlowsGraph graph) {
        return new MethodGraphReport(graph);
    }

    private MethodGraphReport(MethodFlowsGraph graph) {
        this.graph = graph;
    }

    public MethodFlowsGraph getGraph() {
        return graph;
    }

    public int getId() {
        return graph.id();
    }

    /**
     * Root and entry-point markers are prepended in that order, so a method that is both gives "
     * (R)  (E) " before the qualified signature, and the context follows on a second line.
     */
    public String describeGraph() {
        AnalysisMethod method = graph.getMethod();
        boolean isRoot = method.isRootMethod();
        boolean isEntry = method.isEntryPoint();
        return (isRoot ? " (R) " : "") +
                (isEntry ? " (E) " : "") +
                method.format("%H.%n(%p)") +
                "\n" + graph.context();
    }

    public Map<String, Object> toReport(PointsToAnalysis bb) {
        AnalysisMethod method = graph.getMethod();
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("kind", method.format("%f"));
        report.put("holder", method.format("%H"));
        report.put("name", method.format("%n"));
        report.put("params", method.format("%P"));
        report.put("return", method.format("%R"));
        report.put("context", graph.context());
        report.put("callers", buildCallers(bb));
        return report;
    }

    /**
     * For each caller graph the entry records the caller's id, a name of its unqualified signature
     * plus context, and the id of the invoke flow that graph.invokeFlow finds for that caller.
     * That lookup's result is dereferenced directly, so it must not be null for any reported
     * caller. Entries are sorted with FlowInfo.nameComparator before being collected.
     */
    private JsonArray buildCallers(PointsToAnalysis bb) {
        return graph.callers(bb).stream().map(caller -> {
            JsonObject callers = new JsonObject();
            callers.addProperty("id", caller.id());
            callers.addProperty("name", caller.getMethod().format("%h.%n(%p)") + caller.context());
            callers.addProperty("invokeId", graph.invokeFlow(caller, bb).id());
            return callers;
        }).sorted(FlowInfo.nameComparator).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }
}
