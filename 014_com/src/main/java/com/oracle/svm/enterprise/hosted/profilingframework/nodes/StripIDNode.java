/*
 * Declares a hosted-only floating node with no inputs that produces a 64-bit integer strip ID.
 * Because it is Lowerable, the value is computed by whatever lowering replaces it.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class StripIDNode extends FloatingNode implements Lowerable {

    public static final NodeClass<StripIDNode> TYPE = NodeClass.create(StripIDNode.class);

    public StripIDNode() {
        // The stamp is an unconstrained 64-bit integer, so later optimizations can assume no range
        // for the value.
        super(TYPE, StampFactory.forInteger(64));
    }
}
