/*
 * Lowers the instrumentation nodes of a method's graph by running high-, mid- and low-tier
 * lowering one after another. It then applies global value numbering to the nodes that lowering
 * created. Unless the method allocates its own counter memory, it also folds repeated reads of the
 * profiling memory base into the single read that dominates them. Methods that are not selected
 * for instrumentation instead have every fixed instrumentation node removed. Dominance checks rely
 * on the graph's last computed control-flow graph.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.OffHeapStorage;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.List;
import java.util.Optional;

import jdk.graal.compiler.core.common.cfg.AbstractControlFlowGraph;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.NodeMap;
import jdk.graal.compiler.graph.iterators.FilteredNodeIterable;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.GraphState;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.memory.ReadNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.HighTierLoweringPhase;
import jdk.graal.compiler.phases.common.LowTierLoweringPhase;
import jdk.graal.compiler.phases.common.MidTierLoweringPhase;

/**
 * Phase for lowering instrumentation to instructions writing in profiling memory.
 */
public abstract class CommonInstrumentationLoweringPhase extends BasePhase<CoreProviders> {

    /**
     * Passed to each of the three tier lowering phases that lower() builds.
     */
    protected final CanonicalizerPhase canonicalizer;

    public CommonInstrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    @Override
    protected final void run(StructuredGraph graph, CoreProviders context) {
        HostedMethod thisMethod = (HostedMethod) graph.method();

        Instrumentation instrumentation = Instrumentation.singleton();
        boolean shouldInstrument = instrumentation.shouldInstrument(thisMethod);

        if (shouldInstrument) {
            // The mark limits value numbering to nodes created by lowering, so equal nodes that
            // lowering produced (for example repeated address computations) are merged into one.
            Graph.Mark beforeLowering = graph.getMark();
            lower(graph, context);

            for (Node node : graph.getNewNodes(beforeLowering)) {
                NodeClass<?> nodeClass = node.getNodeClass();
                CanonicalizerPhase.gvn(node, nodeClass);
            }

            // The base-read folding runs only when the method does not allocate counter memory;
            // otherwise the graph is left as lowering produced it.
            boolean shouldRemoveRedundantReads = !instrumentation.shouldAllocateCountersMemory(thisMethod);
            if (shouldRemoveRedundantReads) {
                profilingMemoryBaseReadElimination(graph);
            }
        } else {
            removeInstrumentationNodes(graph);
        }
    }

    /**
     * Overridable, but the default order high, mid, low matters: each tier lowers what the
     * previous tier left behind.
     */
    protected void lower(StructuredGraph graph, CoreProviders context) {
        new HighTierInstrumentationLoweringPhase(canonicalizer).apply(graph, context);
        new MidTierInstrumentationLoweringPhase(canonicalizer).apply(graph, context);
        new LowTierInstrumentationLoweringPhase(canonicalizer).apply(graph, context);
    }

    /**
     * Each fixed instrumentation node is unlinked from control flow, and inputs that no other node
     * uses are removed with it.
     */
    private static void removeInstrumentationNodes(StructuredGraph graph) {
        for (FixedWithNextNode node : graph.getNodes().filter(FixedWithNextNode.class).filter(node -> node instanceof InstrumentationNode)) {
            GraphUtil.removeFixedWithUnusedInputs(node);
        }
    }

    /**
     * Removes unnecessary memory reads that probe the profiling memory base address.
     */
    private static void profilingMemoryBaseReadElimination(StructuredGraph graph) {
        // Null means the graph holds no read at the profiling location, so there is nothing to
        // fold.
        ReadNode profilingMemoryBaseRead = findProfilingMemoryBaseRead(graph);
        if (profilingMemoryBaseRead == null) {
            return;
        }

        AddressNode profilingMemoryBasePointer = profilingMemoryBaseRead.getAddress();
        // Only reads through the same address node as the dominating read count. The snapshot is
        // needed because the loop replaces and removes these reads, which changes the usage list.
        List<ReadNode> redundantReads = profilingMemoryBasePointer.usages().filter(ReadNode.class)
                        .filter(usage -> usage.getLocationIdentity().equals(InstrumentationData.PROFILING_LOCATION)).snapshot();
        for (ReadNode node : redundantReads) {
            if (profilingMemoryBaseRead != node) {
                assert dominates(profilingMemoryBaseRead, node) : "Counter memory read does not dominate redundant read";
                // All users of the redundant read switch to the dominating read before the
                // redundant read is unlinked from control flow.
                node.replaceAtAllUsages(profilingMemoryBaseRead, true);
                graph.removeFixed(node);
            }
        }
    }

    /**
     * Starts from the first matching read and moves the candidate to any read that dominates it.
     * For example, if read B is first but read A sits in a block dominating B's block, the
     * candidate becomes A. A read compared with itself returns true and leaves the candidate
     * unchanged. With no matching reads the result is null.
     */
    private static ReadNode findProfilingMemoryBaseRead(StructuredGraph graph) {
        FilteredNodeIterable<ReadNode> reads = graph.getNodes(ReadNode.TYPE).filter(node -> node.getLocationIdentity().equals(InstrumentationData.PROFILING_LOCATION));
        ReadNode candidate = reads.first();
        for (ReadNode read : reads) {
            if (dominates(read, candidate)) {
                candidate = read;
            }
        }

        if (candidate == null) {
            return null;
        }

        // The chosen read must load through the global-data address that holds the pointer to
        // profiling memory.
        assert candidate.getAddress().getBase() instanceof CGlobalDataLoadAddressNode cGlobalDataLoadAddressNode &&
                        cGlobalDataLoadAddressNode.getDataInfo().getData().equals(OffHeapStorage.singleton().pointerToProfilingMemoryBase()) : "Unexpected read: " + candidate;
        return candidate;
    }

    /**
     * Across different blocks, the answer is block dominance. Within one block, it is whichever
     * read comes first in the block's node order. A read therefore dominates itself.
     */
    private static boolean dominates(ReadNode dominator, ReadNode dominated) {
        StructuredGraph graph = dominator.graph();
        assert graph.equals(dominated.graph());

        // Uses the last computed control-flow graph, so its node-to-block map must cover both
        // reads.
        NodeMap<HIRBlock> nodeMap = graph.getLastCFG().getNodeToBlock();
        HIRBlock dominatorBlock = nodeMap.get(dominator);
        HIRBlock dominatedBlock = nodeMap.get(dominated);
        if (dominatorBlock != dominatedBlock) {
            return AbstractControlFlowGraph.dominates(dominatorBlock, dominatedBlock);
        }

        for (FixedNode node : dominatorBlock.getNodes()) {
            if (node == dominator) {
                return true;
            }
            if (node == dominated) {
                return false;
            }
        }

        assert false : "Reads in the same block have not been encountered during block traversal";
        return false;
    }

    /**
     * Each tier subclass reports itself always applicable and leaves the graph state untouched, so
     * it runs whatever stage the graph records and does not mark that stage as done.
     */
    private static class HighTierInstrumentationLoweringPhase extends HighTierLoweringPhase {

        protected HighTierInstrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
            super(canonicalizer);
        }

        @Override
        public Optional<BasePhase.NotApplicable> notApplicableTo(GraphState graphState) {
            return ALWAYS_APPLICABLE;
        }

        @Override
        public void updateGraphState(GraphState graphState) {
        }
    }

    private static class MidTierInstrumentationLoweringPhase extends MidTierLoweringPhase {

        protected MidTierInstrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
            super(canonicalizer);
        }

        @Override
        public Optional<BasePhase.NotApplicable> notApplicableTo(GraphState graphState) {
            return ALWAYS_APPLICABLE;
        }

        @Override
        public void updateGraphState(GraphState graphState) {
        }
    }

    private static class LowTierInstrumentationLoweringPhase extends LowTierLoweringPhase {

        protected LowTierInstrumentationLoweringPhase(CanonicalizerPhase canonicalizer) {
            super(canonicalizer);
        }

        @Override
        public Optional<BasePhase.NotApplicable> notApplicableTo(GraphState graphState) {
            return ALWAYS_APPLICABLE;
        }

        @Override
        public void updateGraphState(GraphState graphState) {
        }
    }
}
