/*
 * Defines the type-tracking instrumentation node used at type checks. It passes the receiver, the
 * candidate types, the counter memory and the strip ID unchanged to
 * TypeTrackingInstrumentationNode, and adds no fields or behavior of its own.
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

/** Instrumentation node that tracks the receiver types of a type check. */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED, allowedUsageTypes = InputType.Memory)
public class InstanceOfInstrumentationNode extends TypeTrackingInstrumentationNode {

    /**
     * Each concrete node type needs its own NodeClass, even with no added fields.
     */
    public static final NodeClass<InstanceOfInstrumentationNode> TYPE = NodeClass.create(InstanceOfInstrumentationNode.class);

    public InstanceOfInstrumentationNode(ValueNode receiver, ResolvedJavaType[] types, ValueNode counterMemory, ValueNode stripID) {
        super(TYPE, receiver, types, counterMemory, stripID);
    }
}
