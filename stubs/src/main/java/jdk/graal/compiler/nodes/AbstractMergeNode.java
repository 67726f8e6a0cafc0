// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public abstract class AbstractMergeNode extends AbstractBeginNode {
    protected AbstractMergeNode(NodeClass<? extends AbstractMergeNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public FixedNode phiPredecessorAt(int arg0) {
        return forwardEndAt(arg0);
    }

    public static final NodeClass<AbstractMergeNode> TYPE = NodeClass.create(AbstractMergeNode.class);

    /** The value phis of this merge. */
    public NodeIterable<ValuePhiNode> valuePhis() {
        return graph().getNodes().filter(ValuePhiNode.class).filter(phi -> phi.merge() == this);
    }

    public NodeIterable<PhiNode> phis() {
        return graph().getNodes().filter(PhiNode.class).filter(phi -> phi.merge() == this);
    }

    public int phiPredecessorCount() {
        return forwardEndCount();
    }

    public int forwardEndCount() {
        return forwardEnds.size();
    }

    /** The forward ends (not the loop's back edges) that enter this merge, in order. */
    protected final java.util.List<EndNode> forwardEnds = new java.util.ArrayList<>();

    public EndNode forwardEndAt(int index) {
        return forwardEnds.get(index);
    }
    /**
     * Ignores the state here; the compiler's keeps it as this merge's state.
     */
    public void setStateAfter(Object arg0) {}
}
