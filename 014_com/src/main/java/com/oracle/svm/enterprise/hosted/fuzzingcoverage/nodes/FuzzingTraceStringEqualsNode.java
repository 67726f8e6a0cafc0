/*
 * Records the operands of a string equality check, as two data values with their lengths and
 * offsets, for a tracing foreign call. At lowering, the memory-compare helper of
 * FuzzingInstrumentationData builds that call from the six inputs. FuzzingTraceCallNode then hands
 * it this node's frame state and position.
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

@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Ignore the cost of the coverage-tracking foreign function calls", size = NodeSize.SIZE_IGNORED)
public final class FuzzingTraceStringEqualsNode extends FuzzingTraceCallNode {

    private static final NodeClass<FuzzingTraceStringEqualsNode> TYPE = NodeClass.create(FuzzingTraceStringEqualsNode.class);

    /**
     * These six inputs are passed to traceStringEqualsForeignCall in this exact order, so
     * reordering them changes which value the helper sees as which argument.
     */
    @Input ValueNode x;
    @Input ValueNode y;
    @Input ValueNode xLength;
    @Input ValueNode yLength;
    @Input ValueNode xOffset;
    @Input ValueNode yOffset;

    public FuzzingTraceStringEqualsNode(ValueNode x, ValueNode y, ValueNode xLength, ValueNode yLength, ValueNode xOffset, ValueNode yOffset) {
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
        // The string variant of the helper is chosen here, while FuzzingTraceArrayEqualsNode calls
        // the array variant with the same argument shape.
        return memoryCompare.traceStringEqualsForeignCall(graph(), x, y, xLength, yLength, xOffset, yOffset);
    }
    
}
