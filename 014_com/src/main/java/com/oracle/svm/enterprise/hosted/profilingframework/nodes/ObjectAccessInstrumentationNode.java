/*
 * Declares a hosted-only node that records an access to an object. Besides the tracked object, it
 * carries the image heap base and size as value inputs, so later lowering has those values
 * available. Memory effects and the object input come from ObjectTrackingInstrumentationNode.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class ObjectAccessInstrumentationNode extends ObjectTrackingInstrumentationNode {

    public static final NodeClass<ObjectAccessInstrumentationNode> TYPE = NodeClass.create(ObjectAccessInstrumentationNode.class);

    /**
     * Base address of the image heap.
     */
    @Node.Input
    private ValueNode imageHeapBase;

    /**
     * Size of the image heap.
     */
    @Node.Input
    private ValueNode imageHeapSize;

    /**
     * The counter ID passed to the superclass is always null here, and all three inputs are
     * required.
     */
    public ObjectAccessInstrumentationNode(ValueNode imageHeapBase, ValueNode imageHeapSize, ValueNode object) {
        super(TYPE, null, object);
        // Checks all three arguments together, so with assertions enabled a null in any one of
        // them fails construction.
        assert imageHeapSize != null && imageHeapBase != null && object != null;
        this.imageHeapBase = imageHeapBase;
        this.imageHeapSize = imageHeapSize;
    }

    public ValueNode imageHeapBase() {
        return imageHeapBase;
    }

    public ValueNode imageHeapSize() {
        return imageHeapSize;
    }
}
