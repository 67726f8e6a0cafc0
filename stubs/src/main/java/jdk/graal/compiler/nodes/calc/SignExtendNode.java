// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

public class SignExtendNode {

    public static ValueNode create(ValueNode arg0, int arg1, NodeView arg2) {
        return null;
    }

    public static ValueNode create(FixedWithNextNode arg0, int arg1, NodeView arg2) {
        return null;
    }
}
