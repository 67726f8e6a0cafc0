/*
 * Defines an input-free floating node of the target's word type whose value is produced when it is
 * lowered. Because it is value-numberable, duplicate instances in one graph can be replaced by a
 * single one.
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
public final class ImageHeapSizeNode extends FloatingNode implements Lowerable, MemoryAccess, Node.ValueNumberable {
    public static final NodeClass<ImageHeapSizeNode> TYPE = NodeClass.create(ImageHeapSizeNode.class);

    public ImageHeapSizeNode() {
        super(TYPE, SubstrateTarget.getWordStamp());
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Declares a read of every location, so no memory write can be moved across it.
        return LocationIdentity.ANY_LOCATION;
    }
}
