/*
 * Traces a comparison of two values by lowering, through FuzzingTraceCallNode, into the foreign
 * call produced by FuzzingInstrumentationData.traceCmpForeignCall. The two operands are graph
 * inputs, so whatever values they are replaced with by the time of lowering are the ones passed to
 * the call.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationData;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Ignore the cost of the coverage-tracking foreign function calls", size = NodeSize.SIZE_IGNORED)
public final class FuzzingTraceCmpNode extends FuzzingTraceCallNode {

    private static final NodeClass<FuzzingTraceCmpNode> TYPE = NodeClass.create(FuzzingTraceCmpNode.class);

    @Input ValueNode x;
    @Input ValueNode y;

    public FuzzingTraceCmpNode(ValueNode x, ValueNode y) {
        super(TYPE);
        this.x = x;
        this.y = y;
    }

    @Override
    protected ForeignCallNode getTracingForeignCallNode() {
        // Uses the current x and y inputs, not the values they had when the node was constructed.
        return FuzzingInstrumentationData.traceCmpForeignCall(graph(), x, y);
    }

}
