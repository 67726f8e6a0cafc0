/*
 * Adjusts the inferred branch probability of an If node using block-level features. Each
 * successor's region, meaning the blocks that successor dominates, is summarised as a total
 * estimated assembly size plus a flag for whether any block in it holds a control sink. When one
 * side reaches a control sink, the other side is at least minAssemblySize and the current profile
 * was inferred, applyProbability is called with the threshold or its complement. Features are
 * looked up by each block's end node, so every block the walk reaches must have recorded features,
 * or a VMError is thrown.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.MLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureLookup;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.BlockFeatures;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;

public class GuardGNNProfileInferencePhase extends GuardControlSplitProfileInferencePhase {
    public GuardGNNProfileInferencePhase(FeatureProvider<Node, MLFeatures> featureProvider, double loopExitProbabilityThreshold, double branchProbabilityThreshold, double minAssemblySize) {
        super(featureProvider, loopExitProbabilityThreshold, branchProbabilityThreshold, minAssemblySize);
    }

    @Override
    protected void inferFromFeatures(ResolvedJavaMethod method, IfNode node, MLFeatures feature, FeatureLookup<Node, MLFeatures> featureLookup) {
        AbstractBeginNode trueSuccessor = node.getSuccessor(true);
        BlockFeatures features = (BlockFeatures) feature;
        FixedNode lowProfileTarget;
        FixedNode highProfileTarget;
        // The block's successors are not assumed to be in true/false order. Comparing the first
        // successor's begin node with the If's true successor decides which block is the true
        // side. Either way, lowProfileTarget is the end node of the true side's block.
        if (features.getBlock().getSuccessorAt(0).getBeginNode() == trueSuccessor) {
            lowProfileTarget = features.getBlock().getSuccessorAt(0).getEndNode();
            highProfileTarget = features.getBlock().getSuccessorAt(1).getEndNode();
        } else {
            lowProfileTarget = features.getBlock().getSuccessorAt(1).getEndNode();
            highProfileTarget = features.getBlock().getSuccessorAt(0).getEndNode();
        }

        /*
         * Preconditions:
         * 
         * 1/ The features exist for all successors.
         */

        /* Summarize the region of the block pointed to by the true branch. */
        Optional<MLFeatures> successorFeatures = featureLookup.lookup(lowProfileTarget);
        // Missing features break the precondition above and are treated as unreachable.
        if (successorFeatures.isEmpty()) {
            throw VMError.shouldNotReachHere("Successor node has no present features.");
        }
        Pair<Integer, Boolean> lowInfo = summarizeRegion((BlockFeatures) successorFeatures.get(), featureLookup);

        /* Summarize the region of the block pointed to by the false branch. */
        successorFeatures = featureLookup.lookup(highProfileTarget);
        if (successorFeatures.isEmpty()) {
            throw VMError.shouldNotReachHere("Successor node has no present features.");
        }
        Pair<Integer, Boolean> highInfo = summarizeRegion((BlockFeatures) successorFeatures.get(), featureLookup);

        ProfileData.ProfileSource profileSource = node.getProfileData().getProfileSource();
        // Example with branchProbabilityThreshold 0.1: the true side reaches a sink, the false
        // side is large enough, the profile is inferred and the true probability is 0.4, which
        // exceeds 0.1. applyProbability is then called with 0.1 for the true successor.
        if (lowInfo.getRight() && highInfo.getLeft() >= minAssemblySize && profileSource.isInferred() && node.getTrueSuccessorProbability() > branchProbabilityThreshold) {
            applyProbability(method, node, trueSuccessor, branchProbabilityThreshold);
        }
        // This is the mirror case, where the false side reaches a sink and the true side is large.
        // With threshold 0.1, any true probability below 0.9 leads to applyProbability with 0.9.
        // The probability is read again here, so this check sees any change the first call made.
        if (highInfo.getRight() && lowInfo.getLeft() >= minAssemblySize && profileSource.isInferred() && node.getTrueSuccessorProbability() < 1 - branchProbabilityThreshold) {
            applyProbability(method, node, trueSuccessor, 1 - branchProbabilityThreshold);
        }
    }

    /**
     * Walks depth-first from the given block through the successors that the root block dominates.
     * It sums assembly sizes and ORs the control-sink flag over every block it visits. The seen
     * set identifies blocks by their end node, so each dominated block is counted once even when
     * it is reached along several paths.
     */
    private static Pair<Integer, Boolean> summarizeRegion(BlockFeatures features, FeatureLookup<Node, MLFeatures> featureLookup) {
        Deque<BlockFeatures> work = new ArrayDeque<>();
        Set<FixedNode> seen = new HashSet<>();

        /* Start with the root dominance region. */
        work.push(features);
        // The root is marked seen up front, so it is never looked up or counted a second time.
        seen.add(features.getEndNode());
        HIRBlock rootBlock = features.getBlock();

        /* Start with the root block. */
        int assemblySize = features.getAssemblySize().getValue();
        boolean hasControlSink = hasControlSink(features.getNodeTypes());

        while (!work.isEmpty()) {
            BlockFeatures currentFeature = work.pop();
            /*
             * Iterate over successors, visiting only those dominated by the root block.
             */
            for (int i = 0; i < currentFeature.getBlock().getSuccessorCount(); i++) {
                HIRBlock successorBlock = currentFeature.getBlock().getSuccessorAt(i);
                // Blocks outside the root's dominance region, such as a merge that is also reached
                // from the other branch, do not belong to this region and are skipped.
                if (rootBlock.dominates(successorBlock)) {
                    FixedNode successor = successorBlock.getEndNode();
                    if (!seen.contains(successor)) {
                        Optional<MLFeatures> successorFeatures = featureLookup.lookup(successor);
                        if (successorFeatures.isEmpty()) {
                            throw VMError.shouldNotReachHere("Successor node has no present features.");
                        }
                        BlockFeatures successorBlockFeatures = (BlockFeatures) successorFeatures.get();
                        // A block's size is added once, when it is first discovered and before it
                        // is pushed for further traversal.
                        assemblySize += successorBlockFeatures.getAssemblySize().getValue();
                        hasControlSink = hasControlSink || hasControlSink(successorBlockFeatures.getNodeTypes());
                        work.push(successorBlockFeatures);
                        seen.add(successor);
                    }
                }
            }
        }

        // The left value is the total assembly size, and the right value tells whether any block
        // in the region has a control sink.
        return Pair.create(assemblySize, hasControlSink);
    }
}
