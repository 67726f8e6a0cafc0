// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

/** The flows of one method in one context. */
public class MethodFlowsGraph {
    private static final AtomicInteger nextId = new AtomicInteger();

    private final int id = nextId.incrementAndGet();
    protected AnalysisMethod method;
    protected Object context;
    protected FormalParamTypeFlow[] parameters = new FormalParamTypeFlow[0];
    public TypeFlow<?>[] linearizedGraph = new TypeFlow<?>[0];

    public int id() {
        return id;
    }

    public AnalysisMethod getMethod() {
        return method;
    }

    public Object context() {
        return context;
    }

    public FormalParamTypeFlow getParameter(int index) {
        return parameters[index];
    }

    /** The graphs of all methods that hold an invoke whose callees include this graph. */
    public List<MethodFlowsGraph> callers(PointsToAnalysis bb) {
        List<MethodFlowsGraph> callers = new ArrayList<>();
        for (AnalysisMethod m : bb.getUniverse().getMethods()) {
            for (MethodFlowsGraph graph : m.getTypeFlow().getFlows()) {
                if (invokeFlow(graph, bb) != null) {
                    callers.add(graph);
                }
            }
        }
        return callers;
    }

    /** The invoke of {@code caller} that calls this graph, or null. */
    public InvokeTypeFlow invokeFlow(MethodFlowsGraph caller, PointsToAnalysis bb) {
        for (TypeFlow<?> flow : caller.linearizedGraph) {
            if (flow instanceof InvokeTypeFlow invoke && invoke.getCalleesFlows(bb).contains(this)) {
                return invoke;
            }
        }
        return null;
    }

    /** The flows of the method, in their linear order. */
    public Iterable<TypeFlow<?>> flows() {
        return java.util.Arrays.asList(linearizedGraph);
    }

    public static class GraphKind {
    }

    private final java.util.List<TypeFlow<?>> miscEntryFlows = new java.util.ArrayList<>();

    /** Registers a flow that has no predecessor in the graph. */
    public void addMiscEntryFlow(TypeFlow<?> flow) {
        miscEntryFlows.add(flow);
    }
}
