// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;

/** An allocation of an object, with or without its fields cleared. */
public abstract class AbstractNewObjectNode extends FixedWithNextNode {
    private final boolean fillContents;
    private final FrameState stateBefore;

    protected AbstractNewObjectNode(NodeClass<? extends AbstractNewObjectNode> c, Stamp stamp, boolean fillContents, FrameState stateBefore) {
        super(c, stamp);
        this.fillContents = fillContents;
        this.stateBefore = stateBefore;
    }
}
