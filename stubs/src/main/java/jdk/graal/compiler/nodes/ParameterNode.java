// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.core.common.type.StampPair;
/** A parameter of the method, by its index. */
public class ParameterNode extends AbstractLocalNode {
    public static final NodeClass<ParameterNode> TYPE = NodeClass.create(ParameterNode.class);

    public ParameterNode(int index, StampPair stamp) {
        super(TYPE, index, stamp.getTrustedStamp());
    }
}
