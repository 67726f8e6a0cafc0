// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.analysis.flow;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;

import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import jdk.graal.compiler.nodes.FixedNode;

public class SVMMethodTypeFlowBuilder extends MethodTypeFlowBuilder {
    public SVMMethodTypeFlowBuilder(PointsToAnalysis arg0, PointsToAnalysisMethod arg1, MethodFlowsGraph arg2, Object arg3) {
        super(arg0, arg1, arg2);
    }


    /**
     * Always false in this stub; the builder's own class handles some node kinds here.
     */
    protected boolean delegateNodeProcessing(FixedNode n, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
        return false;
    }
}
