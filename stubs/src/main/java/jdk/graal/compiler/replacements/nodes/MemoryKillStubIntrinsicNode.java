// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

/** A stub intrinsic that kills memory. */
public abstract class MemoryKillStubIntrinsicNode extends FixedWithNextNode {
    protected MemoryKillStubIntrinsicNode(NodeClass<? extends MemoryKillStubIntrinsicNode> c, Stamp stamp) {
        super(c, stamp);
    }
}
