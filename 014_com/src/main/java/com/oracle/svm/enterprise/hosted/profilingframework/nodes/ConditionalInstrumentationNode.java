/*
 * Defines a fixed node recording that one successor of a branch was taken. It stores the branch's
 * successor bytecode indices, the position of the taken one among them, and the counter memory and
 * strip ID inputs. create computes that position and drops the node when the taken index is not
 * found, so a non-null result is always already added to the graph. Memory behavior and lowering
 * come from CounterInstrumentationNode.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/** Instrumentation node that increments profiling counters. */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED, allowedUsageTypes = InputType.Memory)
public class ConditionalInstrumentationNode extends CounterInstrumentationNode {
    public static final NodeClass<ConditionalInstrumentationNode> TYPE = NodeClass.create(ConditionalInstrumentationNode.class);

    /**
     * Arrays are stored as passed, without copying, so later changes by the caller show through
     * the accessors.
     */
    private final int[] keySuccessors;
    private final int[] successorBCIs;
    /**
     * Position of the taken successor in successorBCIs, or -1 when it is absent.
     */
    private final int componentIndex;

    private final boolean isIfNode;

    @Input private ValueNode counterMemory;
    @Input private ValueNode stripID;

    public static ConditionalInstrumentationNode create(StructuredGraph graph, int[] keySuccessors, int[] successorBCIs, int successorBCI, boolean isIfNode, ValueNode counterMemory,
                    ValueNode stripID) {
        ConditionalInstrumentationNode node = new ConditionalInstrumentationNode(keySuccessors, successorBCIs, successorBCI, isIfNode, counterMemory, stripID);
        // Example: with successorBCIs {10, 25}, successorBCI 25 gives componentIndex 1; with 30 it
        // gives -1, and null is returned without adding the node, so callers must handle null.
        if (node.componentIndex == -1) {
            // The successor BCI is not among the known successors
            return null;
        }
        return graph.add(node);
    }

    protected ConditionalInstrumentationNode(int[] keySuccessors, int[] successorBCIs, int successorBCI, boolean isIfNode, ValueNode counterMemory, ValueNode stripID) {
        super(TYPE, StampFactory.forVoid());
        this.keySuccessors = keySuccessors;
        this.successorBCIs = successorBCIs;
        componentIndex = findIndex(successorBCI);
        this.isIfNode = isIfNode;
        assert counterMemory != null : this;
        this.counterMemory = counterMemory;
        this.stripID = stripID;
    }

    /**
     * Linear search that returns the first match, so if a BCI appears twice the lower index wins.
     */
    private int findIndex(int successorBCI) {
        for (int i = 0; i < successorBCIs.length; i++) {
            if (successorBCIs[i] == successorBCI) {
                return i;
            }
        }
        return -1;
    }

    public int componentIndex() {
        return componentIndex;
    }

    public int[] successorBCIs() {
        return successorBCIs;
    }

    public int[] keySuccessors() {
        return keySuccessors;
    }

    public boolean isIfNode() {
        return isIfNode;
    }

    public ValueNode getCounterMemory() {
        return counterMemory;
    }

    public ValueNode getStripID() {
        return stripID;
    }
}
