// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;

/** A condition that always holds or never holds. */
public class LogicConstantNode extends LogicNode {
    public static final NodeClass<LogicConstantNode> TYPE = NodeClass.create(LogicConstantNode.class);

    private final boolean value;

    public LogicConstantNode(boolean value) {
        super(TYPE, StampFactory.forVoid());
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    /** The condition that never holds, taken into the graph. */
    public static LogicConstantNode contradiction(StructuredGraph graph) {
        return forBoolean(false, graph);
    }

    public static LogicConstantNode forBoolean(boolean value, StructuredGraph graph) {
        // Adds a new node each call; the compiler reuses one through graph.unique.
        return graph.add(new LogicConstantNode(value));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LogicConstantNode other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }
}
