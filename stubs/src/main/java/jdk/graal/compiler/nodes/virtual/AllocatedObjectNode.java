// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/** An object that escape analysis allocated: its virtual object and the commit that allocates it. */
public class AllocatedObjectNode extends FloatingNode {
    public static final NodeClass<AllocatedObjectNode> TYPE = NodeClass.create(AllocatedObjectNode.class);

    private final VirtualObjectNode virtualObject;
    private CommitAllocationNode commit;

    public AllocatedObjectNode(VirtualObjectNode virtualObject) {
        super(TYPE, StampFactory.object());
        this.virtualObject = virtualObject;
    }

    /**
     * Always null in this stub, since nothing sets the commit.
     */
    public CommitAllocationNode getCommit() {
        return commit;
    }

    public VirtualObjectNode getVirtualObject() {
        return virtualObject;
    }

    public void replaceAtAllUsages(InvokeWithExceptionNode arg0, boolean arg1) {
        replaceAtUsages(arg0);
    }
}
