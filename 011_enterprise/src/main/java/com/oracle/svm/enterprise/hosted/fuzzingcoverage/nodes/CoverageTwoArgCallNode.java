/*
 * Holds two values and lowers to the foreign call built by
 * FuzzingInstrumentation.createCompareCall, passing arg1 first and arg2 second. The call replaces
 * this node and takes over its frame state.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentation;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, //
        cyclesRationale = "Ignore the cost of the coverage-tracking foreign function calls", //
        size = NodeSize.SIZE_IGNORED)
public final class CoverageTwoArgCallNode extends CoverageForeignCallNode {
    private static final NodeClass<CoverageTwoArgCallNode> TYPE = NodeClass.create(CoverageTwoArgCallNode.class);

    @Input ValueNode arg1;
    @Input ValueNode arg2;

    public CoverageTwoArgCallNode(ValueNode arg1, ValueNode arg2) {
        super(TYPE);
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    protected ForeignCallNode buildForeignCall() {
        return FuzzingInstrumentation.createCompareCall(graph(), arg1, arg2);
    }
}
