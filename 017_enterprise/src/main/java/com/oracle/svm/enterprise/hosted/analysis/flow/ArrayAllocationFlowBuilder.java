/*
 * Adds points-to analysis handling for array copy-of nodes over object arrays, so the copy gets an
 * allocation flow instead of the superclass's default treatment. delegateNodeProcessing tries
 * processArrayAllocation first and falls back to the superclass when it returns false. A type
 * taken with getClass() yields a CloneTypeFlow fed by the flow of that object, and a constant
 * array class yields a NewInstanceTypeFlow of that type. In both cases a TypeFlowBuilder creates
 * the flow lazily, adds it as a miscellaneous entry flow and records it as the node's flow in the
 * state.
 */
package com.oracle.svm.enterprise.hosted.analysis.flow;

import com.oracle.graal.pointsto.AbstractAnalysisEngine;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.CloneTypeFlow;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.flow.NewInstanceTypeFlow;
import com.oracle.graal.pointsto.flow.builder.TypeFlowBuilder;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.graal.vector.replacements.ArrayCopyOfNode;
import com.oracle.svm.hosted.analysis.flow.SVMMethodTypeFlowBuilder;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.GetClassNode;

public class ArrayAllocationFlowBuilder extends SVMMethodTypeFlowBuilder {
    public ArrayAllocationFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
        super(bb, method, flowsGraph, graphKind);
    }

    @Override
    protected boolean delegateNodeProcessing(FixedNode node, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
        // A true result means the node is fully handled here; otherwise the superclass processes
        // it as usual.
        if (node instanceof ArrayCopyOfNode && processArrayAllocation((ArrayCopyOfNode) node, state)) {
            return true;
        }
        return super.delegateNodeProcessing(node, state);
    }

    /**
     * Processes {@link ArrayCopyOfNode}s of object arrays whose new array type is either derived
     * via {@code getClass()} (modelled by a {@link CloneTypeFlow}) or a constant array class
     * (modelled by a {@link NewInstanceTypeFlow}). Not applied for context sensitive analysis.
     */
    private boolean processArrayAllocation(ArrayCopyOfNode arrayCopy, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
        // Primitive element kinds return false so the superclass handles them.
        if (arrayCopy.getElementKind() != JavaKind.Object) {
            return false;
        }
        ValueNode originalArray = arrayCopy.getNewType();
        if (bb.analysisPolicy().isContextSensitiveAnalysis()) {
            return false;
        }
        if (originalArray instanceof GetClassNode getClassNode) {
            /*
             * Derive the type of the copied array from the object whose class is taken.
             */
            TypeFlowBuilder<?> originalArrayFlowBuilder = state.lookup(getClassNode.getObject());
            // The supplier reads originalArrayFlowBuilder.get(), so the input's flow must exist
            // when this flow is built.
            TypeFlowBuilder<?> arrayCopyFlowBuilder = TypeFlowBuilder.create(bb, arrayCopy, CloneTypeFlow.class, () -> {
                CloneTypeFlow flow = new CloneTypeFlow(AbstractAnalysisEngine.sourcePosition(arrayCopy), bb.getObjectType(), originalArrayFlowBuilder.get());
                flowsGraph.addMiscEntryFlow(flow);
                return flow;
            });
            // Records that this builder depends on the input builder whose flow the supplier
            // reads.
            arrayCopyFlowBuilder.addObserverDependency(originalArrayFlowBuilder);
            // Registering the node in state lets later uses of the copy's value find this flow.
            state.add(arrayCopy, arrayCopyFlowBuilder);
            processMacroInvokable(state, arrayCopy, false);
            return true;
        } else if (originalArray.isConstant()) {
            /*
             * A constant array class is registered as allocated and modelled by a
             * NewInstanceTypeFlow.
             */
            AnalysisType type = (AnalysisType) bb.getConstantReflectionProvider().asJavaType(originalArray.asJavaConstant());
            // A constant class that is not an array falls through to false, leaving the node to
            // the superclass.
            if (type.isArray()) {
                // The type is marked allocated at this source position right away, outside the
                // supplier that creates the flow.
                type.registerAsAllocated(AbstractAnalysisEngine.sourcePosition(arrayCopy));
                TypeFlowBuilder<?> arrayCopyFlowBuilder = TypeFlowBuilder.create(bb, arrayCopy, NewInstanceTypeFlow.class, () -> {
                    NewInstanceTypeFlow flow = new NewInstanceTypeFlow(AbstractAnalysisEngine.sourcePosition(arrayCopy), type);
                    flowsGraph.addMiscEntryFlow(flow);
                    return flow;
                });
                state.add(arrayCopy, arrayCopyFlowBuilder);
                processMacroInvokable(state, arrayCopy, false);
                return true;
            }
        }
        return false;
    }

}
