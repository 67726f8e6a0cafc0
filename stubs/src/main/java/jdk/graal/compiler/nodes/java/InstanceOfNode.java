// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.ValueNode;

public class InstanceOfNode extends LogicNode {
    protected InstanceOfNode(NodeClass<? extends InstanceOfNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public static LogicNode create(TypeReference arg0, ValueNode arg1) {
        return null;
    }


    public Object getValue() {
        return null;
    }

    public Object profile() {
        return null;
    }
}
