/*
 * Node that lowers into the foreign call returned by
 * FuzzingInstrumentationData.aflManualInitForeignCall. It takes no inputs, and the frame-state
 * transfer and graph replacement are done by FuzzingTraceCallNode.lower.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationData;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Ignore initialization costs", size = NodeSize.SIZE_IGNORED)
public class FuzzingAFLManualInitCallNode extends FuzzingTraceCallNode {

    private static final NodeClass<FuzzingAFLManualInitCallNode> TYPE = NodeClass.create(FuzzingAFLManualInitCallNode.class);

    public FuzzingAFLManualInitCallNode() {
        super(TYPE);
    }

    @Override
    protected ForeignCallNode getTracingForeignCallNode() {
        // graph() is only set once the node has been added to a graph, so this is meaningful only
        // at lowering time.
        return FuzzingInstrumentationData.aflManualInitForeignCall(graph());
    }

}
