// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;

/** -1, 0 or 1 as x is less than, equal to or greater than y. */
public final class IntegerNormalizeCompareNode extends BinaryNode {
    public static final NodeClass<IntegerNormalizeCompareNode> TYPE = NodeClass.create(IntegerNormalizeCompareNode.class);
    private final boolean unsigned;

    public IntegerNormalizeCompareNode(ValueNode x, ValueNode y, boolean unsigned) {
        super(TYPE, IntegerStamp.create(32, -1, 1), x, y);
        this.unsigned = unsigned;
    }

    public boolean isUnsigned() {
        return unsigned;
    }
}
