// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.NodeIterable;

public abstract class ControlSplitNode extends FixedNode {
    protected ControlSplitNode(NodeClass<? extends ControlSplitNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public NodeIterable<Node> successors() {
        return null;
    }


    public Object setProbability(AbstractBeginNode arg0, Object arg1) { return null; }

    /**
     * Always 0.0 in this stub; Graal gives the successor's profiled probability.
     */
    public double probability(AbstractBeginNode arg0) {
        return 0.0;
    }

    public ProfileData getProfileData() {
        return null;
    }
}
