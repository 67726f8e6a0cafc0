// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;

/** The first node of a graph. */
public class StartNode extends FixedWithNextNode implements StateSplit {
    public static final NodeClass<StartNode> TYPE = NodeClass.create(StartNode.class);
    private FrameState stateAfter;

    public StartNode() {
        super(TYPE, StampFactory.forVoid());
    }

    @Override
    public void setStateAfter(FrameState x) {
        stateAfter = x;
    }

    @Override
    public FrameState stateAfter() {
        return stateAfter;
    }
}
