/*
 * Holds six graph values as inputs of a void coverage node. On lowering, they go in the same order
 * to createTraceCall on the call factory of the FuzzingInstrumentation singleton. The
 * ForeignCallNode it returns replaces this node and inherits its frame state.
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
public final class CoverageTraceCallNode extends CoverageForeignCallNode {
    private static final NodeClass<CoverageTraceCallNode> TYPE = NodeClass.create(CoverageTraceCallNode.class);

    @Input ValueNode arg1;
    @Input ValueNode arg2;
    @Input ValueNode arg3;
    @Input ValueNode arg4;
    @Input ValueNode arg5;
    @Input ValueNode arg6;

    public CoverageTraceCallNode(ValueNode arg1, ValueNode arg2, ValueNode arg3, ValueNode arg4, ValueNode arg5, ValueNode arg6) {
        super(TYPE);
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
        this.arg6 = arg6;
    }

    @Override
    protected ForeignCallNode buildForeignCall() {
        // Called only from lower, so graph() must be this node's graph at that point.
        return FuzzingInstrumentation.singleton().getCallFactory().createTraceCall(graph(), arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
