// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

/** A stub intrinsic of a pure function. */
public abstract class PureFunctionStubIntrinsicNode extends FixedWithNextNode {
    protected PureFunctionStubIntrinsicNode(NodeClass<? extends PureFunctionStubIntrinsicNode> c, Stamp stamp) {
        super(c, stamp);
    }
}
