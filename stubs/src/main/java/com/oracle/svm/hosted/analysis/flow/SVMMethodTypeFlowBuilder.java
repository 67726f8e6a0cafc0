// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.analysis.flow;

import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import jdk.graal.compiler.nodes.FixedNode;

public class SVMMethodTypeFlowBuilder {

    protected boolean delegateNodeProcessing(FixedNode n, MethodTypeFlowBuilder.TypeFlowsOfNodes state) {
        return false;
    }
}
