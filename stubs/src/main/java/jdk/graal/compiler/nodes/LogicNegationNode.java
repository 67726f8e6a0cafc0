// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;

/** The negation of a condition. */
public class LogicNegationNode extends LogicNode {
    public static final NodeClass<LogicNegationNode> TYPE = NodeClass.create(LogicNegationNode.class);

    private final LogicNode value;

    public LogicNegationNode(LogicNode value) {
        super(TYPE, StampFactory.forVoid());
        this.value = value;
    }

    public LogicNode getValue() {
        return value;
    }

    /** The negation of the condition: a negation gives back what it negates, a constant its opposite. */
    public static LogicNode create(LogicNode value) {
        if (value instanceof LogicNegationNode negation) {
            return negation.getValue();
        }
        if (value instanceof LogicConstantNode constant) {
            return new LogicConstantNode(!constant.getValue());
        }
        return new LogicNegationNode(value);
    }
}
