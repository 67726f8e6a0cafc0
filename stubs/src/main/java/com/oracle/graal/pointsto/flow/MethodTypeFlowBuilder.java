// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.builder.TypeFlowBuilder;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.graal.vector.replacements.CopyOfNode;
import jdk.graal.compiler.nodes.ValueNode;

/** Builds the type flows of a method from its graph; the analysis walks the nodes. */
public class MethodTypeFlowBuilder {
    protected PointsToAnalysis bb;
    protected PointsToAnalysisMethod method;
    protected MethodFlowsGraph flowsGraph;

    public MethodTypeFlowBuilder() {
    }

    protected MethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph) {
        this.bb = bb;
        this.method = method;
        this.flowsGraph = flowsGraph;
    }

    /** Handles the node as an invocation of the method it stands for; only the analysis can. */
    protected void processMacroInvokable(TypeFlowsOfNodes state, ValueNode macroNode, boolean installResult) {
    }

    public static class TypeFlowsOfNodes {
        private final java.util.Map<ValueNode, TypeFlowBuilder<?>> flows = new java.util.IdentityHashMap<>();
        private Object predicate;

        public TypeFlowBuilder<?> lookup(ValueNode arg0) {
            return flows.get(arg0);
        }

        public Object getPredicate() {
            return predicate;
        }

        public void add(CopyOfNode arg0, TypeFlowBuilder arg1) {
            flows.put(arg0, arg1);
        }
    }
}
