// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ArithmeticOperation;
import jdk.graal.compiler.nodes.ValueNode;

/** A shift of x by y bits. */
public abstract class ShiftNode<OP> extends BinaryNode implements ArithmeticOperation {
    protected ShiftNode(NodeClass<? extends ShiftNode<OP>> c, Stamp stamp, ValueNode x, ValueNode y) {
        super(c, stamp, x, y);
    }
}
