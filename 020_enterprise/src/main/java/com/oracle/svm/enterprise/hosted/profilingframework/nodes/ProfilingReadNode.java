/*
 * Concrete ProfilingAccessNode that adds no state or behaviour; it differs from ProfilingWriteNode
 * only in its node class, so code can tell the two apart only by type.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class ProfilingReadNode extends ProfilingAccessNode {
    public static final NodeClass<ProfilingReadNode> TYPE = NodeClass.create(ProfilingReadNode.class);

    public ProfilingReadNode(ValueNode node, ResolvedJavaType[] types) {
        super(TYPE, node, types);
    }
}
