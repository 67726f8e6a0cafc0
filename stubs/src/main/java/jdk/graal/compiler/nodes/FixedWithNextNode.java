// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

/** A fixed node with one successor. */
public abstract class FixedWithNextNode extends FixedNode {
    private FixedNode next;

    protected FixedWithNextNode(NodeClass<? extends FixedWithNextNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public FixedNode next() {
        return next;
    }

    public void setNext(FixedNode next) {
        this.next = next;
        if (next != null) {
            next.setPredecessor(this);
        }
    }

    /** Takes the node out of the control flow: the node before it goes on to the node after it. */
    public void unlink() {
        FixedNode successor = next;
        next = null;
        if (graph() != null) {
            for (Node node : graph().getNodes()) {
                if (node instanceof FixedWithNextNode predecessor && predecessor.next() == this) {
                    predecessor.setNext(successor);
                }
            }
        }
    }

    public void clearSuccessors() {
        next = null;
    }

    public FixedWithNextNode asNode() {
        return this;
    }

    private MemoryKill lastLocationAccess;

    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    public void setLastLocationAccess(MemoryKill lla) {
        this.lastLocationAccess = lla;
    }

    public Node canonical(CanonicalizerTool tool) {
        return null;
    }
    /**
     * These do nothing here; the compiler's versions rewire usages and delete the node.
     */
    public void replaceAtUsages(ValuePhiNode arg0) {}
    public void replaceAndDelete(IfNode arg0) {}
    public void updateUsagesInterface(MemoryKill arg0, MemoryKill arg1) {}
}
