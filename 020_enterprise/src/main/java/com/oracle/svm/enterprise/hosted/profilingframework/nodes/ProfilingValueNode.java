/*
 * Floating node with a 64-bit integer stamp built from three inputs, an address, an index and a
 * value. It has no fixed position, so the scheduler places it after all three inputs are computed
 * and before its users. Lowering replaces it with real code.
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

/**
 * Floating 64-bit profile value built from an address, an index and a value. Replaced during
 * lowering.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class ProfilingValueNode extends FloatingNode implements Lowerable {
    public static final NodeClass<ProfilingValueNode> TYPE = NodeClass.create(ProfilingValueNode.class);
    @Node.Input
    private ValueNode address;
    @Node.Input
    private ValueNode index;
    @Node.Input
    private ValueNode value;

    public ProfilingValueNode(ValueNode address, ValueNode index, ValueNode value) {
        // Whatever the stamps of the inputs are, the node always reports a 64-bit integer.
        super(TYPE, StampFactory.forInteger(64));
        this.address = address;
        this.index = index;
        this.value = value;
    }

    public ValueNode getAddress() {
        return address;
    }

    public ValueNode getIndex() {
        return index;
    }

    public ValueNode getValue() {
        return value;
    }

}
