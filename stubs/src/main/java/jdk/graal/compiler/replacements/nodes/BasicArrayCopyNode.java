// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;

/** A copy of a range of one array into another; it keeps its inputs and the element kind. */
public class BasicArrayCopyNode extends FixedWithNextNode {
    protected final ValueNode src;
    protected final ValueNode srcPos;
    protected final ValueNode dest;
    protected final ValueNode destPos;
    protected final ValueNode length;
    protected final JavaKind elementKind;

    @SuppressWarnings("unchecked")
    public BasicArrayCopyNode(NodeClass type, ValueNode src, ValueNode srcPos, ValueNode dest, ValueNode destPos, ValueNode length, JavaKind elementKind) {
        super(type, StampFactory.forVoid());
        this.src = src;
        this.srcPos = srcPos;
        this.dest = dest;
        this.destPos = destPos;
        this.length = length;
        this.elementKind = elementKind;
    }


    public ValueNode getSource() {
        return src;
    }

    public ValueNode getSourcePosition() {
        return srcPos;
    }

    public ValueNode getDestination() {
        return dest;
    }

    public ValueNode getDestinationPosition() {
        return destPos;
    }

    public ValueNode getLength() {
        return length;
    }

    public JavaKind getElementKind() {
        return elementKind;
    }

    private jdk.graal.compiler.nodes.FrameState stateDuring;
    private jdk.graal.compiler.nodes.FrameState stateAfter;

    public jdk.graal.compiler.nodes.FrameState stateDuring() {
        return stateDuring;
    }

    public void setStateDuring(jdk.graal.compiler.nodes.FrameState state) {
        this.stateDuring = state;
    }

    public jdk.graal.compiler.nodes.FrameState stateAfter() {
        return stateAfter;
    }

    public void setStateAfter(jdk.graal.compiler.nodes.FrameState state) {
        this.stateAfter = state;
    }

    public boolean hasSideEffect() {
        return false;
    }

    /**
     * Returns null and leaves the graph as it is, while the compiler's node drops its exception
     * edge so that the copy can no longer throw.
     */
    public FixedNode replaceWithNonThrowing() {
        return null;
    }
}
