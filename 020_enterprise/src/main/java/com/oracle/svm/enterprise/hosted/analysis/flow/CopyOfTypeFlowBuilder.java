/*
 * Builds points-to type flows for CopyOfNode when its elements are objects and the analysis is not
 * context sensitive. If the new array type comes from getClass on an object, the copy gets a
 * CloneTypeFlow that observes that object's flow. If it is a constant array type, that type is
 * registered as instantiated and the copy gets a NewInstanceTypeFlow. In every other case the node
 * goes to the base builder.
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
import com.oracle.graal.vector.replacements.CopyOfNode;
import com.oracle.svm.hosted.analysis.flow.SVMMethodTypeFlowBuilder;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.GetClassNode;
import jdk.vm.ci.meta.JavaKind;

public class CopyOfTypeFlowBuilder extends SVMMethodTypeFlowBuilder {
	public CopyOfTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
		super(bb, method, flowsGraph, graphKind);
	}

	@Override
	protected boolean delegateNodeProcessing(FixedNode n, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
		// A false result from processCopyOfNode means the node was not handled here, so it falls
		// through to the base handling.
		if (n instanceof CopyOfNode && processCopyOfNode((CopyOfNode) n, state)) {
			return true;
		} else {
			return super.delegateNodeProcessing(n, state);
		}
	}

	private boolean processCopyOfNode(CopyOfNode node, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
		if (node.getElementKind() != JavaKind.Object) {
			// type flow cloning makes sense only for Object type
			return false;
		}

		ValueNode originalValue = node.getNewType();
		// Context-sensitive analysis gets no special flow here, so the node goes to the base
		// handling.
		if (bb.analysisPolicy().isContextSensitiveAnalysis()) {
			return false;

		} else if (originalValue instanceof GetClassNode) {
			GetClassNode getClassNode = (GetClassNode) originalValue;
			TypeFlowBuilder<?> getClassTypeFlowBuilder = state.lookup(getClassNode.getObject());
			// The flow is created lazily when the builder's get() is called, and it is also
			// registered as a misc entry flow of this method's graph.
			TypeFlowBuilder<CloneTypeFlow> copyBuilder = TypeFlowBuilder.create(bb, method, state.getPredicate(), node, CloneTypeFlow.class, () -> {
				CloneTypeFlow copy = new CloneTypeFlow(AbstractAnalysisEngine.sourcePosition(node), bb.getObjectType(), getClassTypeFlowBuilder.get());
				flowsGraph.addMiscEntryFlow(copy);
				return copy;
			});

			// The copy observes the type flow of the object whose class is taken.
			copyBuilder.addObserverDependency(getClassTypeFlowBuilder);
			// Registering the builder under the node lets later uses of the copied array look up
			// this flow.
			state.add(node, copyBuilder);
			processMacroInvokable(state, node, false);
			return true;
		} else if (originalValue.isConstant()) {
			AnalysisType actualType = (AnalysisType) bb.getConstantReflectionProvider().asJavaType(originalValue.asJavaConstant());
			// A constant type that is not an array falls through to the final return false.
			if (actualType.isArray()) {
				AnalysisType arrayType = actualType;
				// The array type is registered as instantiated right away, before the lazy
				// NewInstanceTypeFlow exists.
				arrayType.registerAsInstantiated(AbstractAnalysisEngine.sourcePosition(node));

				state.add(node, TypeFlowBuilder.create(bb, method, state.getPredicate(), node, NewInstanceTypeFlow.class, () -> {
					NewInstanceTypeFlow newInstance = new NewInstanceTypeFlow(AbstractAnalysisEngine.sourcePosition(node), arrayType, true);
					flowsGraph.addMiscEntryFlow(newInstance);
					return newInstance;
				}));

				processMacroInvokable(state, node, false);
				return true;
			}
		}

		return false;
	}
}
