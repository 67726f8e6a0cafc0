/*
 * Walks the control-flow blocks reachable from a start block and records one BlockFeatures entry
 * per block in the graph feature provider. ReentrantBlockIterator drives the walk and calls
 * processBlock for each block, which builds features from the block's depths, size, node and label
 * counts and schedule statistics. The walk carries no real iteration state, so every state hook
 * returns null. One identity set of visited blocks is shared across all walks of an instance, and
 * reaching a block already recorded is treated as a fatal error.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.MLFeature;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphFeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.BlockFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.DebugFormat;

import java.util.Collections;
import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.phases.graph.ReentrantBlockIterator;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;

class BlockFeatureExtractor extends ReentrantBlockIterator.BlockIteratorClosure<EmptyMarker> {

    private final StructuredGraph graph;
    private final GraphFeatureProvider<Node, MLFeature> graphFeatureProvider;
    /*
     * The descriptor of the graph that is being processed. It is used as the key in the feature
     * provider record associated with the graph that is being processed.
     */
    private final String graphDescriptor;
    /**
     * Identity set, kept across extractFeatures calls on the same instance, so starting a second
     * walk over blocks already recorded raises an error.
     */
    private final EconomicSet<HIRBlock> visitedBlocks;

    BlockFeatureExtractor(StructuredGraph graph, GraphFeatureProvider<Node, MLFeature> graphFeatureProvider) {
        this.graph = graph;
        this.graphFeatureProvider = graphFeatureProvider;
        this.visitedBlocks = EconomicSet.create(Equivalence.IDENTITY);
        // Computed once so every block of this graph is recorded under the same provider key.
        this.graphDescriptor = DebugFormat.describeGraph(graph);
    }

    public void extractFeatures(HIRBlock block) {
        ReentrantBlockIterator.apply(this, block);
    }

    @Override
    protected EmptyMarker getInitialState() {
        // The walk needs no per-path state; null here and in merge and cloneState means
        // processBlock ignores its state argument.
        return null;
    }

    @Override
    protected EmptyMarker processBlock(HIRBlock block, EmptyMarker state) {
        if (!visitedBlocks.contains(block)) {
            visitedBlocks.add(block);
            // Features are keyed by the block's end node, so they are looked up later through the
            // node that ends the block.
            graphFeatureProvider.record(graphDescriptor, block.getEndNode(), buildBlockFeatures(block));
        } else {
            // A block must not be visited twice during feature extraction.
            throw VMError.shouldNotReachHere("Block revisited while iterating through graph for GNN feature extraction.");
        }
        return null;
    }

    private BlockFeatures buildBlockFeatures(HIRBlock block) {
        // Relies on the schedule most recently computed for the graph when counting labels and
        // gathering block statistics.
        StructuredGraph.ScheduleResult scheduleResult = graph.getLastSchedule();
        int loopDepth = block.getLoopDepth();
        int dominatorDepth = block.getDominatorDepth();
        int blockSize = ExtractGraphMLFeaturesBasePhase.blockSize(block);
        // Labels are counted over a one-element list, so the counts cover only this block.
        EconomicMap<String, Double> labelCount = ExtractGraphMLFeaturesBasePhase.collectBlockValues(Collections.singletonList(block), scheduleResult, true);
        EconomicMap<String, Object> nodeCount = EconomicMap.create(Equivalence.DEFAULT);
        ExtractGraphMLFeaturesBasePhase.collectNodeValues(block.getNodes(), nodeCount);
        ExtractGraphMLFeaturesBasePhase.BlockStatistics bs = ExtractGraphMLFeaturesBasePhase.blockStatistics(block, scheduleResult);
        int fixedNodeCount = bs.getNodeCount();
        int floatingNodeCount = bs.getFixedCount();
        int normalNodeCount = bs.getFloatingCount();
        int fixedInvokeCount = bs.getCallCount();
        return new BlockFeatures(block, block.toString(), block.getId(), nodeCount, blockSize, loopDepth, dominatorDepth, fixedNodeCount, floatingNodeCount, normalNodeCount,
                        fixedInvokeCount, labelCount);
    }

    @Override
    protected EmptyMarker merge(HIRBlock mergeBlock, List<EmptyMarker> states) {
        return null;
    }

    @Override
    protected EmptyMarker cloneState(EmptyMarker oldState) {
        return null;
    }

}
