/*
 * Declares a hosted-only floating node that yields a 64-bit integer offset from the profiling
 * memory base. It combines three required inputs (strip ID, counter ID and byte offset), and the
 * arithmetic that joins them is supplied when the node is lowered.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class StripedByteOffsetFromProfilingMemoryBaseNode extends FloatingNode implements Lowerable {

    /**
     * Node class descriptor through which the graph framework visits the three inputs.
     */
    public static final NodeClass<StripedByteOffsetFromProfilingMemoryBaseNode> TYPE = NodeClass.create(StripedByteOffsetFromProfilingMemoryBaseNode.class);

    @Node.Input
    private ValueNode stripID;
    @Node.Input
    private ValueNode counterID;
    @Node.Input
    private ValueNode byteOffset;

    public StripedByteOffsetFromProfilingMemoryBaseNode(ValueNode stripID, ValueNode counterID, ValueNode byteOffset) {
        // The result is a 64-bit integer with no range constraint; the constructor does not check
        // the inputs for null.
        super(TYPE, StampFactory.forInteger(64));
        this.stripID = stripID;
        this.counterID = counterID;
        this.byteOffset = byteOffset;
    }

    public ValueNode stripID() {
        return stripID;
    }

    public ValueNode counterID() {
        return counterID;
    }

    public ValueNode byteOffset() {
        return byteOffset;
    }
}
