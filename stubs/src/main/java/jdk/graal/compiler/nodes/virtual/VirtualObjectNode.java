// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;

public abstract class VirtualObjectNode extends ValueNode {
    protected VirtualObjectNode(NodeClass<? extends VirtualObjectNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Always null in this stub.
     */
    public ResolvedJavaType type() {
        return null;
    }

}
