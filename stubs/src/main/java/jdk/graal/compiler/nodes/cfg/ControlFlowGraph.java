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

    public HIRBlock[] getBlocks() {
        return reversePostOrder.toArray(new HIRBlock[0]);
    }

    /** The block that holds the fixed node, or null for a node in no block. */
    public HIRBlock blockFor(jdk.graal.compiler.graph.Node node) {
        for (HIRBlock block : reversePostOrder) {
            for (jdk.graal.compiler.nodes.FixedNode fixed : block.getNodes()) {
                if (fixed == node) {
                    return block;
                }
            }
        }
        return null;
    }

    /** The depth of the deepest block in the dominator tree. */
    public int getMaxDominatorDepth() {
        int max = 0;
        for (HIRBlock block : reversePostOrder) {
            max = Math.max(max, block.getDominatorDepth());
        }
        return max;
    }

    /** Builds the control flow graph of a graph; only the compiler can compute its blocks. */
    public static Builder newBuilder(jdk.graal.compiler.nodes.StructuredGraph graph) {
        return new Builder(graph);
    }

    /** What to compute along with the blocks. */
    public static final class Builder {
        private final jdk.graal.compiler.nodes.StructuredGraph graph;
        private boolean connectBlocks;
        private boolean computeLoops;
        private boolean computeFrequency;

        Builder(jdk.graal.compiler.nodes.StructuredGraph graph) {
            this.graph = graph;
        }

        public Builder connectBlocks(boolean value) {
            connectBlocks = value;
            return this;
        }

        public Builder computeLoops(boolean value) {
            computeLoops = value;
            return this;
        }

        public Builder computeFrequency(boolean value) {
            computeFrequency = value;
            return this;
        }

        /**
         * Always throws here, while Graal computes the blocks; this stub's graph only has blocks
         * added directly to its list.
         */
        public ControlFlowGraph build() {
            throw new UnsupportedOperationException("the blocks of a graph are computed by the compiler");
        }
    }

    /**
     * Does nothing here; Graal computes each block's dominator.
     */
    public void computeDominators() {
    }

    /** The block of each fixed node of the blocks. */
    public jdk.graal.compiler.graph.NodeMap<HIRBlock> getNodeToBlock() {
        jdk.graal.compiler.graph.NodeMap<HIRBlock> map = null;
        for (HIRBlock block : reversePostOrder) {
            for (jdk.graal.compiler.nodes.FixedNode fixed : block.getNodes()) {
                if (map == null) {
                    map = new jdk.graal.compiler.graph.NodeMap<>(fixed.graph());
                }
                map.set(fixed, block);
            }
        }
        return map != null ? map : new jdk.graal.compiler.graph.NodeMap<>(null);
    }

    /** Visits the dominator tree from the start block, each block before the blocks it dominates. */
    public <V> void visitDominatorTreeDefault(RecursiveVisitor<V> visitor) {
        HIRBlock start = getStartBlock();
        if (start != null) {
            visitDominatorTree(start, visitor);
        }
    }

    private <V> void visitDominatorTree(HIRBlock block, RecursiveVisitor<V> visitor) {
        V value = visitor.enter(block);
        for (HIRBlock dominated : reversePostOrder) {
            if (dominated.getDominator() == block) {
                visitDominatorTree(dominated, visitor);
            }
        }
        visitor.exit(block, value);
    }

    /** The block of the graph's start, the first in reverse post order. */
    public HIRBlock getStartBlock() {
        return reversePostOrder.isEmpty() ? null : reversePostOrder.get(0);
    }
}
