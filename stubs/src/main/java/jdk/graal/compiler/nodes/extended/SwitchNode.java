// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ControlSplitNode;

public abstract class SwitchNode extends ControlSplitNode {
    protected SwitchNode(NodeClass<? extends SwitchNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public int[] getKeySuccessors() {
        return null;
    }
}
