// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ArithmeticOperation;
import jdk.graal.compiler.nodes.ValueNode;

/** An arithmetic operation of one value. */
public abstract class UnaryArithmeticNode<OP> extends UnaryNode implements ArithmeticOperation {
    protected UnaryArithmeticNode(NodeClass<? extends UnaryArithmeticNode<OP>> c, Stamp stamp, ValueNode value) {
        super(c, stamp, value);
    }
}
