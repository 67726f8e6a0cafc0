// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.BinaryOpLogicNode;

import jdk.graal.compiler.core.common.calc.CanonicalCondition;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

public abstract class CompareNode extends BinaryOpLogicNode {
    protected CompareNode(NodeClass<? extends CompareNode> c, Stamp stamp) {
        super(c, stamp);
    }

    /**
     * Always null in this stub, unlike the compiler, which returns a comparison node for the
     * condition.
     */
    public static LogicNode createCompareNode(StructuredGraph arg0, CanonicalCondition arg1, ValueNode arg2, Object arg3, Object arg4, NodeView arg5) { return null; }
}
