/*
 * Declares the concrete hosted-only virtual-call variant of the type-tracking node. It adds
 * nothing beyond its own NodeClass and passes all arguments to TypeTrackingInstrumentationNode.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class VirtualCallInstrumentationNode extends TypeTrackingInstrumentationNode {

    public static final NodeClass<VirtualCallInstrumentationNode> TYPE = NodeClass.create(VirtualCallInstrumentationNode.class);

    /**
     * A null types array means every receiver type is tracked, and an empty one causes
     * canonicalization to remove the node.
     */
    public VirtualCallInstrumentationNode(ValueNode receiver, ResolvedJavaType[] types, ValueNode counterMemory, ValueNode stripID) {
        super(TYPE, receiver, types, counterMemory, stripID);
    }
}
