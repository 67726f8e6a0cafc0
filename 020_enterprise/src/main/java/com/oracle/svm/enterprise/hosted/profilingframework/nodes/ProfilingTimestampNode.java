/*
 * Floating node with no inputs and a 64-bit integer stamp. Because it floats instead of being
 * fixed in control flow, the scheduler places it wherever its users need it, and lowering replaces
 * it with real code.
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

/**
 * Floating 64-bit value without inputs. Replaced during lowering.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class ProfilingTimestampNode extends FloatingNode implements Lowerable {
    public static final NodeClass<ProfilingTimestampNode> TYPE = NodeClass.create(ProfilingTimestampNode.class);

    public ProfilingTimestampNode() {
        // A 64-bit integer stamp lets users treat the node as a long value.
        super(TYPE, StampFactory.forInteger(64));
    }

}
