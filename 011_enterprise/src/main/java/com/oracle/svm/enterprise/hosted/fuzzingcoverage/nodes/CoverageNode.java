/*
 * Marks a point in a compiled graph where coverage-tracking instrumentation records a pair of
 * values. The values are carried as two graph inputs, and the stamp is void unless a caller
 * supplies one. The node stays in the fixed control flow until lowering, where it hands itself to
 * the shared ProfilingInstrumentation singleton, which decides what code replaces it.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.ProfilingInstrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingNode;

/**
 * Cycles and size are both ignored, so this instrumentation does not count toward the compiler's
 * cost estimates for the surrounding code.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED, cyclesRationale = "Ignore the cost of the coverage-tracking instrumentation")
@Platforms(Platform.HOSTED_ONLY.class)
public class CoverageNode extends FixedWithNextNode implements ProfilingNode, MemoryAccess, Lowerable {

    public static final NodeClass<CoverageNode> TYPE = NodeClass.create(CoverageNode.class);

    /**
     * Both values are declared as graph inputs, so the graph tracks these edges and keeps both
     * values available wherever this node is scheduled.
     */
    @Node.Input private ValueNode left;
    @Node.Input private ValueNode right;

    public CoverageNode(ValueNode left, ValueNode right, Stamp stamp) {
        super(TYPE, stamp);
        this.left = left;
        this.right = right;
    }

    public CoverageNode(ValueNode left, ValueNode right) {
        this(left, right, StampFactory.forVoid());
    }

    @Override
    public void lower(LoweringTool tool) {
        ProfilingInstrumentation.singleton().lowerInstrumentationNode(this, tool);
    }

    public ValueNode getLeft() {
        return left;
    }

    public ValueNode getRight() {
        return right;
    }

    /**
     * Reporting ANY_LOCATION makes the compiler treat this node as accessing all memory rather
     * than one field or array location.
     */
    @Override
    public LocationIdentity getLocationIdentity() {
        return LocationIdentity.ANY_LOCATION;
    }
}
