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

    public static interface RecursiveVisitor {

        default Object enter(HIRBlock b) {
            return null;
        }

        default void exit(HIRBlock arg0, Object arg1) {
        }
    }

    public Iterable<HIRBlock> getBlocks() {
        return null;
    }

    public void computeDominators() {
    }
}
