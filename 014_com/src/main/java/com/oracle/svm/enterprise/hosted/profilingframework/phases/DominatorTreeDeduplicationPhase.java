/*
 * Removes a node of type T when an earlier node with the same key sits in the same block or in a
 * block that dominates it, by walking the dominator tree. run returns early when the graph has no
 * T nodes; otherwise it schedules the graph, computes dominators and visits the tree with Visitor.
 * enter marks the keys first seen in a block as active and returns them. exit releases them, so a
 * key stays active only while that block's dominator subtree is being visited. Subclasses supply
 * nodeClass and key and may override remove.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import java.util.ArrayList;
import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.util.EconomicHashMap;

/**
 * A base phase that traverses the dominator tree of the schedule and removes duplicate nodes found
 * along each root-to-leaf path. A node is considered a duplicate if a node with the same
 * deduplication key is already present in the schedule as a predecessor dominator.
 */
public abstract class DominatorTreeDeduplicationPhase<T extends FixedWithNextNode, K> extends BasePhase<CoreProviders> {

    protected abstract Class<T> nodeClass();

    protected abstract K key(T node);

    /**
     * Default removal unlinks the fixed node from the control flow; subclasses can override it to
     * clean up differently.
     */
    protected void remove(T node) {
        node.graph().removeFixed(node);
    }

    @Override
    protected final void run(StructuredGraph graph, CoreProviders context) {
        if (!graph.getNodes().filter(nodeClass()).isNotEmpty()) {
            return;
        }
        // The schedule gives each block an ordered node list, and the dominators are computed
        // before the visit that walks them.
        SchedulePhase.runWithoutContextOptimizations(graph);
        graph.getLastSchedule().getCFG().computeDominators();
        graph.getLastCFG().visitDominatorTreeDefault(new Visitor());
    }

    private final class Visitor implements ControlFlowGraph.RecursiveVisitor<ArrayList<K>> {

        /**
         * A key has an entry only while the block that first recorded it is on the current path
         * from the root; entries are only ever put with value 1.
         */
        private final Map<K, Integer> activeCounts = new EconomicHashMap<>();

        @Override
        public ArrayList<K> enter(HIRBlock block) {
            ArrayList<K> pushed = new ArrayList<>();
            Class<T> dedupNodeClass = nodeClass();
            for (Node node : block.getNodes()) {
                if (!dedupNodeClass.isInstance(node)) {
                    continue;
                }
                T dedupNode = dedupNodeClass.cast(node);
                K key = key(dedupNode);
                int count = activeCounts.getOrDefault(key, 0);
                // For example, if block A dominates B and both hold a node keyed x, entering A
                // records x and entering B removes B's node; once A is exited, a sibling of A may
                // keep its own x.
                if (count > 0) {
                    remove(dedupNode);
                } else {
                    activeCounts.put(key, 1);
                    pushed.add(key);
                }
            }
            return pushed;
        }

        @Override
        public void exit(HIRBlock block, ArrayList<K> pushed) {
            for (K key : pushed) {
                // Returning null from compute deletes the entry, so a released key no longer
                // counts as active.
                activeCounts.compute(key, (k, count) -> {
                    assert count != null && count > 0 : "Unbalanced push/pop for key " + k;
                    return count == 1 ? null : count - 1;
                });
            }
        }
    }
}
