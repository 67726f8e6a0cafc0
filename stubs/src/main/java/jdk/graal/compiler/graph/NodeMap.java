// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.memory.ReadNode;

public class NodeMap<T> {

    public HIRBlock get(ReadNode arg0) {
        return null;
    }

    public HIRBlock get(Node arg0) {
        return null;
    }

    public void set(Node arg0, FixedWithNextNode arg1) {
    }

    public Object graph() {
        return null;
    }
}
