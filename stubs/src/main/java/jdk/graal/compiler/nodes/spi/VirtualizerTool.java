// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.graal.compiler.graph.NodeSourcePosition;
import java.util.List;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;

public class VirtualizerTool {

    /** Adds a node that the virtualization made. */
    public void addNode(ValueNode node) {
    }

    /** Replaces the node being virtualized by the value. */
    public void replaceWith(ValueNode value) {
    }

    public MetaAccessProvider getMetaAccess() {
        return null;
    }

    public void createVirtualObject(VirtualObjectNode virtualObject, ValueNode[] entryState, List<?> locks, NodeSourcePosition sourcePosition, boolean ensureVirtualized) {
    }

    /** Replaces the node being virtualized by the virtual object. */
    public void replaceWithVirtual(VirtualObjectNode virtualObject) {
    }

    /**
     * Null here; the compiler returns the node's alias, or the node itself.
     */
    public ValueNode getAlias(ValueNode arg0) {
        return null;
    }

    public void delete() {
    }

    public ValueNode getEntry(VirtualObjectNode arg0, int arg1) {
        return null;
    }
}
