/*
 * Records the operands of an array equality check so that lowering can emit a tracing foreign call
 * built by the memory-compare helper of FuzzingInstrumentationData. All six values are graph
 * inputs, so they stay live and are updated if other phases replace them. The base class then
 * swaps this node for the returned call.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationData;
import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationMemoryCompare;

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
public final class FuzzingTraceArrayEqualsNode extends FuzzingTraceCallNode {

    private static final NodeClass<FuzzingTraceArrayEqualsNode> TYPE = NodeClass.create(FuzzingTraceArrayEqualsNode.class);

    /**
     * The two compared arrays, their lengths and their start offsets. They are passed to the
     * helper in the order x, y, xLength, yLength, xOffset, yOffset.
     */
    @Input ValueNode x;
    @Input ValueNode y;
    @Input ValueNode xLength;
    @Input ValueNode yLength;
    @Input ValueNode xOffset;
    @Input ValueNode yOffset;

    public FuzzingTraceArrayEqualsNode(ValueNode x, ValueNode y, ValueNode xLength, ValueNode yLength, ValueNode xOffset, ValueNode yOffset) {
        super(TYPE);
        this.x = x;
        this.y = y;
        this.xLength = xLength;
        this.yLength = yLength;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    protected ForeignCallNode getTracingForeignCallNode() {
        FuzzingInstrumentationData instrumentationData = FuzzingInstrumentationData.singleton();
        FuzzingInstrumentationMemoryCompare memoryCompare = instrumentationData.getMemoryCompare();
        // The helper is looked up at lowering time through the singleton rather than being held by
        // the node.
        return memoryCompare.traceArrayEqualsForeignCall(graph(), x, y, xLength, yLength, xOffset, yOffset);
    }

}
