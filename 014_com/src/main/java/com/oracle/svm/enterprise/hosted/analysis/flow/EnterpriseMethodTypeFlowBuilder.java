/*
 * Points-to type-flow builder that intercepts CopyOfNode macro nodes copying object arrays and
 * models them with dedicated flows. Every other node, and every copy this class declines, goes to
 * the SVM builder. When the target array type comes from getClass() on the source, a clone flow
 * observes the source's flow, so the copy carries the source's exact types. When the target type
 * is a constant array class, the copy is modeled as a new instance of that class.
 * Context-sensitive analysis gets no specialization.
 */
package com.oracle.svm.enterprise.hosted.analysis.flow;

import com.oracle.graal.pointsto.AbstractAnalysisEngine;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.CloneTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.flow.NewInstanceTypeFlow;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.flow.builder.TypeFlowBuilder;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.graal.vector.replacements.CopyOfNode;
import com.oracle.svm.hosted.analysis.flow.SVMMethodTypeFlowBuilder;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.GetClassNode;
import jdk.vm.ci.meta.JavaKind;

public class EnterpriseMethodTypeFlowBuilder extends SVMMethodTypeFlowBuilder {

    public EnterpriseMethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
        super(bb, method, flowsGraph, graphKind);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean delegateNodeProcessing(FixedNode n, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
        // A false result from specializeCopyOf means nothing was mapped for n in state, so the
        // superclass must process the node as usual.
        if (n instanceof CopyOfNode && specializeCopyOf((CopyOfNode) n, state)) {
            return true;
        }
        return super.delegateNodeProcessing(n, state);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean specializeCopyOf(CopyOfNode n, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
        // Only copies with Object elements are specialized; primitive-element copies return false
        // and get the default processing.
        if (n.getElementKind() == JavaKind.Object) {
            ValueNode newObjectArrayType = n.getNewObjectArrayType();
            if (bb.analysisPolicy().isContextSensitiveAnalysis()) {
                // no specialization for context-sensitive analysis
                return false;
            } else if (newObjectArrayType instanceof GetClassNode) {
                // clone of an object array is seen as an array of the exact same type
                GetClassNode getClassNode = (GetClassNode) newObjectArrayType;
                ValueNode object = getClassNode.getObject();

                // The source's builder is looked up now, but its flow is read only later, when the
                // lambda below runs inputBuilder.get().
                TypeFlowBuilder<?> inputBuilder = state.lookup(object);
                TypeFlowBuilder<CloneTypeFlow> cloneBuilder = TypeFlowBuilder.create(bb, method, state.getPredicate(), n, CloneTypeFlow.class, () -> {
                    CloneTypeFlow cloneFlow = new CloneTypeFlow(AbstractAnalysisEngine.sourcePosition(n), bb.getObjectType(), inputBuilder.get());
                    // The clone flow is added as a misc entry flow of the method's graph, the same
                    // way as the new-instance flow below.
                    flowsGraph.addMiscEntryFlow(cloneFlow);
                    return cloneFlow;
                });

                // The clone flow only observes the input.
                cloneBuilder.addObserverDependency(inputBuilder);
                // Mapping n to the clone builder means that later uses of the copy's result read
                // the clone flow.
                state.add(n, cloneBuilder);

                // Both specialized branches make this call after mapping n, then return true so
                // that the superclass does not process n again.
                processMacroInvokable(state, n, false);
                return true;
            } else if (newObjectArrayType.isConstant()) {
                // If the clone exact array type is a constant then the clone behaves like
                // newInstance.
                AnalysisType newType = (AnalysisType) bb.getConstantReflectionProvider().asJavaType(newObjectArrayType.asJavaConstant());
                // A constant that resolves to a type other than an array is not specialized and
                // falls through to false.
                if (newType.isArray()) {
                    // The constant array type is registered as instantiated here, because the copy
                    // produces an instance of exactly this type.
                    newType.registerAsInstantiated(AbstractAnalysisEngine.sourcePosition(n));

                    TypeFlowBuilder<NewInstanceTypeFlow> newTypeBuilder = TypeFlowBuilder.create(bb, method, state.getPredicate(), n, NewInstanceTypeFlow.class, () -> {
                        NewInstanceTypeFlow newInstance = new NewInstanceTypeFlow(AbstractAnalysisEngine.sourcePosition(n), newType, true);
                        /*
                         * Register the new instance type flow as an entry flow of the flows graph.
                         */
                        flowsGraph.addMiscEntryFlow(newInstance);
                        return newInstance;
                    });
                    state.add(n, newTypeBuilder);

                    processMacroInvokable(state, n, false);
                    return true;
                }
            }
        }
        // Reached for element kinds other than Object, for constant types that are not arrays, and
        // for target types that are neither a getClass result nor a constant.
        return false;
    }
}
