/*
 * Walks the scheduled control-flow graph of one method block by block and records a BlockFeatures
 * record for each block with the consumer, keyed by the graph's ID and the block's end node.
 * ReentrantBlockIterator drives the walk from the block passed to traverseAndExtractFeatures. No
 * per-path state is needed, so the initial, merged and cloned states are all null. The graph must
 * already have a schedule, because feature extraction reads graph.getLastSchedule() for each
 * block. The visited set is kept across all processBlock calls, so a second visit of any block is
 * a fatal error.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesConsumer;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.svm.enterprise.hosted.ml.features.BlockFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;
import com.oracle.svm.shared.util.VMError;

import java.util.Collections;
import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.phases.graph.ReentrantBlockIterator;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;

/**
 * Collects basic block features, visiting each block of the graph once.
 */
class ExtractBlockFeaturesClosure extends ReentrantBlockIterator.BlockIteratorClosure<VoidState> {
    /**
     * Reference to graph to fetch its last schedule.
     */
    private final StructuredGraph graph;

    /**
     * The consumer that should be called with the extracted features.
     */
    private final GraphMLFeaturesConsumer<Node, GraphMLFeatures> consumer;

    /**
     * Set of visited blocks.
     */
    private final EconomicSet<HIRBlock> visited;

    /**
     * Graph identifier.
     */
    private final String graphId;

    ExtractBlockFeaturesClosure(StructuredGraph graph, GraphMLFeaturesConsumer<Node, GraphMLFeatures> consumer) {
        this.graph = graph;
        this.consumer = consumer;
        // Blocks are compared by identity, so a revisit means the very same block object was
        // handed back by the iterator.
        this.visited = EconomicSet.create(Equivalence.IDENTITY);
        // Computed once here so every block of this graph is stored under the same graph ID.
        this.graphId = MLIDProvider.getGraphID(graph);
    }

    public void traverseAndExtractFeatures(HIRBlock startBlock) {
        // The iterator calls processBlock for each block it reaches. Calling this twice on one
        // instance hits the revisit error, because the visited set is never cleared.
        ReentrantBlockIterator.apply(this, startBlock);
    }

    @Override
    protected VoidState getInitialState() {
        // No state flows between blocks, so null serves as the initial state.
        return null;
    }

    @Override
    protected VoidState processBlock(HIRBlock block, VoidState currentState) {
        // A second visit would store features again for the same end node, so it is treated as an
        // internal error instead.
        if (visited.contains(block)) {
            throw VMError.shouldNotReachHere("Block revisited while iterating through graph for GNN feature extraction.");
        }

        visited.add(block);
        // The block's end node is the key under which the consumer stores this block's features.
        consumer.putFeatures(graphId, block.getEndNode(), extractBlockFeatures(block));
        return null;
    }

    private BlockFeatures extractBlockFeatures(HIRBlock block) {
        // The owning phase schedules the graph just before the traversal, so this is the schedule
        // the block comes from.
        StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();

        int loopDepth = block.getLoopDepth();
        int dominatorDepth = block.getDominatorDepth();

        int csDepth = ExtractGraphMLFeaturesBasePhase.getControlSplitDepth(block);

        // Compute block dataflow histogram.
        EconomicMap<Class<?>, Integer> blockDataflowHistogram = ExtractGraphMLFeaturesBasePhase.getHistogramFeatures(Collections.singletonList(block), schedule, true);

        // Compute node types inside block.
        EconomicMap<Class<?>, Integer> nodeTypes = EconomicMap.create(Equivalence.DEFAULT);
        ExtractGraphMLFeaturesBasePhase.updateHistogramFeatures(block.getNodes(), nodeTypes);

        // One call yields all four static cost estimates, which are unpacked into separate ints
        // for the constructor.
        ExtractGraphMLFeaturesBasePhase.StaticEstimationsFeaturesRecord staticEstimationFeatures = ExtractGraphMLFeaturesBasePhase.getStaticEstimationsFeatures(block, schedule);
        int blockEstimatedAssemblySize = staticEstimationFeatures.assemblySize();
        int blockEstimatedCPUCycles = staticEstimationFeatures.cpuCycles();
        int blockEstimatedCPUCheap = staticEstimationFeatures.cpuCheap();
        int blockEstimatedCPUExpensive = staticEstimationFeatures.cpuExpensive();

        // The argument order must match the BlockFeatures constructor, and both the block's string
        // form and its numeric ID are kept.
        return new BlockFeatures(
                        block,
                        block.toString(),
                        block.getId(),
                        nodeTypes,
                        csDepth,
                        loopDepth,
                        dominatorDepth,
                        blockEstimatedAssemblySize,
                        blockEstimatedCPUCycles,
                        blockEstimatedCPUCheap,
                        blockEstimatedCPUExpensive,
                        blockDataflowHistogram);
    }

    @Override
    protected VoidState merge(HIRBlock merge, List<VoidState> states) {
        return null;
    }

    @Override
    protected VoidState cloneState(VoidState oldState) {
        return null;
    }

}
