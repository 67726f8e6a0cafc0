// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import jdk.graal.compiler.nodes.ValueNode;

public class NodeBitMap {

    public void grow() {
    }

    public boolean contains(ValueNode arg0) {
        return false;
    }

    public void mark(ValueNode arg0) {
    }
}
