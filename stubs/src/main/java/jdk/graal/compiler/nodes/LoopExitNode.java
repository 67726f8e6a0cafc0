// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.core.common.type.StampFactory;
/** Where control leaves a loop; the values leaving it go through proxies. */
public class LoopExitNode extends AbstractBeginNode {
    public static final NodeClass<LoopExitNode> TYPE = NodeClass.create(LoopExitNode.class);

    public LoopExitNode() {
        super(TYPE, StampFactory.forVoid());
    }
}
