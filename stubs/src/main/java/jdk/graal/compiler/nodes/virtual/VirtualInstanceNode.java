// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class VirtualInstanceNode extends VirtualObjectNode {
    protected VirtualInstanceNode(NodeClass<? extends VirtualInstanceNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public Object getFields() { return null; }
}
