/*
 * Defines a floating node with the target's word stamp that takes no inputs and is expanded during
 * lowering. Being value-numberable, equal instances in one graph can be merged into a single node.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.core.SubstrateTarget;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public final class ImageHeapOffsetInAddressSpaceNode extends FloatingNode implements Lowerable, MemoryAccess, Node.ValueNumberable {
    public static final NodeClass<ImageHeapOffsetInAddressSpaceNode> TYPE = NodeClass.create(ImageHeapOffsetInAddressSpaceNode.class);

    public ImageHeapOffsetInAddressSpaceNode() {
        super(TYPE, SubstrateTarget.getWordStamp());
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Reading ANY_LOCATION orders the node against every memory write rather than against a
        // single location.
        return LocationIdentity.ANY_LOCATION;
    }
}
