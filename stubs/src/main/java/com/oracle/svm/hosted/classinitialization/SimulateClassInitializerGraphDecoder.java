// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.classinitialization;

import com.oracle.graal.pointsto.BigBang;
import jdk.graal.compiler.nodes.StructuredGraph;

import com.oracle.graal.pointsto.phases.InlineBeforeAnalysisGraphDecoder;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.GraphDecoder;

public class SimulateClassInitializerGraphDecoder {
    public SimulateClassInitializerGraphDecoder(BigBang arg0, SimulateClassInitializerPolicy arg1, SimulateClassInitializerClusterMember arg2, StructuredGraph arg3) {
    }


    protected Node doCanonicalizeFixedNode(InlineBeforeAnalysisGraphDecoder.InlineBeforeAnalysisMethodScope methodScope, GraphDecoder.LoopScope loopScope, Node n) {
        return null;
    }
}
