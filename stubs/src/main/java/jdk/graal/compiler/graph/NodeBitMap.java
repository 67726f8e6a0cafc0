// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import jdk.graal.compiler.nodes.ValueNode;

public class NodeBitMap {
    private final java.util.Set<Node> marked = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Empty here, since the set needs no room made for nodes added to the graph later.
     */
    public void grow() {
    }

    public boolean contains(ValueNode arg0) {
        return marked.contains(arg0);
    }

    public void mark(ValueNode arg0) {
        marked.add(arg0);
    }

    public boolean contains(Node node) {
        return marked.contains(node);
    }

    public void mark(Node node) {
        marked.add(node);
    }
}
