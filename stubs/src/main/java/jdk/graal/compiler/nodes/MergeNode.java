// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class MergeNode extends AbstractMergeNode {
    public MergeNode() {
        this(TYPE, null);
    }

    public static final NodeClass<MergeNode> TYPE = NodeClass.create(MergeNode.class);

    protected MergeNode(NodeClass<? extends MergeNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public void addForwardEnd(EndNode arg0) {
        forwardEnds.add(arg0);
    }

    public void setNext(AbstractBeginNode arg0) {
        super.setNext((FixedNode) arg0);
    }

    public static void removeMergeIfDegenerated(MergeNode arg0) {
    }

    /**
     * Always false in this stub, though the compiler's gives true while the node is in its graph.
     */
    public boolean isAlive() {
        return false;
    }

    public void setStateAfter(FrameState arg0) {
    }

    public void setNext(FixedNode arg0) {
        super.setNext(arg0);
    }
}
