// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import org.graalvm.word.LocationIdentity;

/** A point that later memory accesses depend on, for the location it names. */
public final class MemoryAnchorNode extends FixedWithNextNode implements MemoryKill {
    public static final NodeClass<MemoryAnchorNode> TYPE = NodeClass.create(MemoryAnchorNode.class);

    private final LocationIdentity location;

    public MemoryAnchorNode(LocationIdentity location) {
        super(TYPE, StampFactory.forVoid());
        this.location = location;
    }
}
