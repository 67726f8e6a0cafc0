// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.cfg;

import java.util.List;
import java.util.ArrayList;
public class ControlFlowGraph {
    private final List<HIRBlock> reversePostOrder = new ArrayList<>();

    /** The blocks, each after the blocks that come before it. */
    public List<HIRBlock> reversePostOrder() {
        return reversePostOrder;
    }

    /** Visits the blocks of the dominator tree: enter on the way down, exit with its value on the way up. */
    public interface RecursiveVisitor<V> {
        V enter(HIRBlock b);

        void exit(HIRBlock b, V value);
    }

    public Iterable<HIRBlock> getBlocks() {
        return null;
    }

    public void computeDominators() {
    }
}
