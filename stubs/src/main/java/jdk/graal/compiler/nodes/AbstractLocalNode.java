// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.core.common.type.Stamp;
/** A value that a method starts with, by its index. */
public abstract class AbstractLocalNode extends FloatingNode {
    private final int index;

    protected AbstractLocalNode(NodeClass<? extends AbstractLocalNode> c, int index, Stamp stamp) {
        super(c, stamp);
        this.index = index;
    }
}
