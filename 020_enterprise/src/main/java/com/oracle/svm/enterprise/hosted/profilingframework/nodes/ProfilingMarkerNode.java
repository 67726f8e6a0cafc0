/*
 * Entry probe with a void stamp and no fields, inputs or payload of its own, so any meaning it has
 * comes from where it sits in the graph and from its class.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Marker node without inputs or payload.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public final class ProfilingMarkerNode extends EntryProbeNode {

    public static final NodeClass<ProfilingMarkerNode> TYPE = NodeClass.create(ProfilingMarkerNode.class);

    public ProfilingMarkerNode() {
        super(TYPE, StampFactory.forVoid());
    }
}
