// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class NewArrayNode extends AbstractNewArrayNode {
    private ResolvedJavaType elementType;

    public NewArrayNode(ResolvedJavaType arg0, ValueNode arg1, boolean arg2) {
        super(null, null);
        this.elementType = arg0;
        this.length = arg1;
    }

    /**
     * Ignores the length here, so length() gives null; the compiler's node keeps it.
     */
    public NewArrayNode(ResolvedJavaType arg0, ArrayLengthNode arg1, boolean arg2, Object arg3) {
        super(null, null);
        this.elementType = arg0;
    }

    protected NewArrayNode(NodeClass<? extends NewArrayNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public ResolvedJavaType elementType() {
        return elementType;
    }
}
