// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.duplication.phases.simulation;

import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class SimulationCFGTraversal {
    /**
     * Visits the dominator tree below the start block, which is at the given depth: each block is
     * entered, then the blocks it immediately dominates, then exited; blocks deeper than the
     * bound are left out.
     */
    public static <V> void visitDominatorTreeBounded(ControlFlowGraph cfg, ControlFlowGraph.RecursiveVisitor<V> visitor, HIRBlock start, int depth, int maxDepth) {
        if (depth > maxDepth) {
            return;
        }
        V value = visitor.enter(start);
        for (HIRBlock block : cfg.getBlocks()) {
            if (block != start && block.getDominatorDepth() == start.getDominatorDepth() + 1 && start.dominates(block)) {
                visitDominatorTreeBounded(cfg, visitor, block, depth + 1, maxDepth);
            }
        }
        visitor.exit(start, value);
    }
}
