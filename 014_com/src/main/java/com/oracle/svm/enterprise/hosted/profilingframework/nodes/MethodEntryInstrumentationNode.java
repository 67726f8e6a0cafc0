/*
 * Declares a hosted-only graph node with a void stamp that marks method entry in the compiled
 * graph. It carries two value inputs, the counter memory base and the strip ID, which later code
 * reads through the getters to address a profiling counter. Its memory behaviour comes from
 * CounterInstrumentationNode.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * MethodEntryInstrumentationNode signals entry of method during execution.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public final class MethodEntryInstrumentationNode extends CounterInstrumentationNode {

    public static final NodeClass<MethodEntryInstrumentationNode> TYPE = NodeClass.create(MethodEntryInstrumentationNode.class);

    /**
     * Base address of the memory from which to address the profiling counter.
     */
    @Node.Input
    private ValueNode counterMemory;

    /**
     * Strip ID used to select the group of counters.
     */
    @Node.Input
    private ValueNode stripID;

    /**
     * The counter memory base is required, but the strip ID has no assertion, so it may be null.
     */
    public MethodEntryInstrumentationNode(ValueNode counterMemory, ValueNode stripID) {
        super(TYPE, StampFactory.forVoid());
        // Fails at construction, with the node in the message, when assertions are enabled and no
        // counter memory base is given.
        assert counterMemory != null : this;
        this.counterMemory = counterMemory;
        this.stripID = stripID;
    }

    public ValueNode getCounterMemory() {
        return counterMemory;
    }

    public ValueNode getStripID() {
        return stripID;
    }
}
