/*
 * Extends the native image method type flow builder so that Arrays.copyOf nodes get the same array
 * copy type flows as other copies. The points-to analysis then sees the original array feed the
 * new array. EnterpriseHostedConfiguration returns this builder from both of its builder factory
 * methods.
 */
package com.oracle.svm.enterprise.hosted.flow;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodTypeFlow;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.vector.replacements.ArraysCopyOfNode;
import com.oracle.svm.hosted.analysis.flow.SVMMethodTypeFlowBuilder;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.StructuredGraph;

public class ArrayCopyFlowBuilder extends SVMMethodTypeFlowBuilder {
    public ArrayCopyFlowBuilder(PointsToAnalysis bb, MethodTypeFlow methodFlow) {
        super(bb, methodFlow);
    }

    public ArrayCopyFlowBuilder(PointsToAnalysis bb, StructuredGraph graph) {
        super(bb, graph);
    }

    @Override
    protected void delegateNodeProcessing(FixedNode n, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
        // Base processing runs first for every node. The copy handling is added on top only for
        // ArraysCopyOfNode, using its source array and its new array type.
        super.delegateNodeProcessing(n, state);
        if (n instanceof ArraysCopyOfNode) {
            /* Arrays.copyOf nodes get the same type flow handling as other array copies. */
            ArraysCopyOfNode arraysCopyOf = (ArraysCopyOfNode) n;
            processArraysCopyOf(arraysCopyOf, arraysCopyOf.getOriginal(), arraysCopyOf.getNewArrayType(), state);
        }
    }
}
