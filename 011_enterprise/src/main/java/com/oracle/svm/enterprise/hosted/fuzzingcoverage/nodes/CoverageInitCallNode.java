/*
 * Marks a point that lowers to a foreign call with no inputs, built by
 * FuzzingInstrumentation.createPlainForeignCall. That call replaces this node and takes over its
 * frame state.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentation;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, //
        cyclesRationale = "Ignore initialization costs", //
        size = NodeSize.SIZE_IGNORED)
public class CoverageInitCallNode extends CoverageForeignCallNode {
    private static final NodeClass<CoverageInitCallNode> TYPE = NodeClass.create(CoverageInitCallNode.class);

    public CoverageInitCallNode() {
        super(TYPE);
    }

    @Override
    protected ForeignCallNode buildForeignCall() {
        // The node holds no inputs, so the call is built from the graph alone.
        return FuzzingInstrumentation.createPlainForeignCall(graph());
    }
}
