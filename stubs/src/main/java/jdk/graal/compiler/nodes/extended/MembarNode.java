// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

public class MembarNode extends FixedWithNextNode {
    protected MembarNode(NodeClass<? extends MembarNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public enum FenceKind {
        NONE
    }

    public static void memoryBarrier(Object arg0, Object arg1) {
    }
}
