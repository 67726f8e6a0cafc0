package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import com.oracle.svm.enterprise.hosted.ml.features.BlockFeatures;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;

/**
 * Guards the profiles inferred by a block-based (GNN) machine learning model. It first guards
 * against suspicious loop exit probabilities. Then, if one branch of an if-node leads to a control
 * sink and the other branch is large enough, it caps the inferred probability of taking the sink
 * branch at maxCondExitProbability.
 */
public class GuardGNNProfileInferencePhase extends GuardControlSplitProfileInferencePhase {

    public GuardGNNProfileInferencePhase(GraphMLFeaturesProducer<Node, ? extends GraphMLFeatures> producer, double minLoopProbability, double maxCondExitProbability,
                    double minCondEstimatedAssembly) {
        super(producer, minLoopProbability, maxCondExitProbability, minCondEstimatedAssembly);
    }

    /**
     * If one branch contains a control sink and the other branch has at least
     * minCondEstimatedAssembly estimated assembly, ensure the probability of taking the sink branch
     * is at most maxCondExitProbability.
     * 
     * @param method method of the graph
     * @param ifNode if node to update the probabilities
     * @param features features of the node
     * @param featuresContainer features container
     */
    @Override
    protected void exitGuard(ResolvedJavaMethod method, IfNode ifNode, GraphMLFeatures features, GraphMLFeaturesContainer<Node, ? extends GraphMLFeatures> featuresContainer) {
        AbstractBeginNode trueSuccessor = ifNode.getSuccessor(true);

        // The cast assumes the producer yields BlockFeatures for this model. Any other feature
        // type fails here with ClassCastException.
        BlockFeatures nodeGNNFeature = (BlockFeatures) features;
        Node trueSuccessorNode;
        Node falseSuccessorNode;
        // The block's successor order need not match the true/false order, so the true side is
        // found by comparing begin nodes. This assumes the block has exactly two successors.
        if (nodeGNNFeature.getBlock().getSuccessorAt(0).getBeginNode() == trueSuccessor) {
            // Features are keyed by the successor block's end node, not its begin node.
            trueSuccessorNode = (nodeGNNFeature.getBlock().getSuccessorAt(0).getEndNode());
            falseSuccessorNode = (nodeGNNFeature.getBlock().getSuccessorAt(1).getEndNode());
        } else {
            trueSuccessorNode = (nodeGNNFeature.getBlock().getSuccessorAt(1).getEndNode());
            falseSuccessorNode = (nodeGNNFeature.getBlock().getSuccessorAt(0).getEndNode());
        }
        Optional<? extends GraphMLFeatures> trueSuccessorNodeFeatures = featuresContainer.get(trueSuccessorNode);
        if (trueSuccessorNodeFeatures.isEmpty()) {
            throw VMError.shouldNotReachHere("Successor node has no present features.");
        }
        Pair<Integer, Boolean> valuesTrue = getBranchAssemblySize((BlockFeatures) trueSuccessorNodeFeatures.get(), featuresContainer);

        Optional<? extends GraphMLFeatures> falseSuccessorNodeFeatures = featuresContainer.get(falseSuccessorNode);
        if (falseSuccessorNodeFeatures.isEmpty()) {
            throw VMError.shouldNotReachHere("Successor node has no present features.");
        }
        Pair<Integer, Boolean> valuesFalse = getBranchAssemblySize((BlockFeatures) falseSuccessorNodeFeatures.get(), featuresContainer);

        // true branch leads to a control sink: cap the probability of taking it
        ProfileData.ProfileSource source = ifNode.getProfileData().getProfileSource();
        // Both conditions can hold at once. The second check reads the probability as updated by
        // the first, so the later write wins.
        if (valuesTrue.getRight() &&
                        (valuesFalse.getLeft() >= minCondEstimatedAssembly) &&
                        source.isInferred() &&
                        ifNode.getTrueSuccessorProbability() > maxCondExitProbability) {

            guardWithProbability(method, ifNode, trueSuccessor, maxCondExitProbability);
        }

        // Here the false branch sinks, so the cap applies to its complement. For example, with
        // maxCondExitProbability 0.05, a true probability below 0.95 is raised to 0.95.
        if (valuesFalse.getRight() &&
                        (valuesTrue.getLeft() >= minCondEstimatedAssembly) &&
                        source.isInferred() &&
                        ifNode.getTrueSuccessorProbability() < 1 - maxCondExitProbability) {

            guardWithProbability(method, ifNode, trueSuccessor, 1 - maxCondExitProbability);
        }
    }

    /**
     * Depth-first walk over the blocks dominated by the starting block. It returns the summed
     * assembly size and whether any visited block holds a control sink.
     */
    private static Pair<Integer, Boolean> getBranchAssemblySize(BlockFeatures nodeFeature, GraphMLFeaturesContainer<Node, ? extends GraphMLFeatures> featuresContainer) {
        Deque<BlockFeatures> stack = new ArrayDeque<>();
        Set<Node> visitedNodes = new HashSet<>();

        stack.push(nodeFeature);
        // The visited set is keyed by end node, matching the feature lookup, so a block reachable
        // along two paths is counted once.
        visitedNodes.add(nodeFeature.getEndNode());

        HIRBlock initBlock = nodeFeature.getBlock();

        int totalAssemblySize = (Integer) nodeFeature.getAssemblySize().getValue();
        boolean totalHasSinkNode = hasControlSinkNode(nodeFeature.getNodeTypes());

        while (!stack.isEmpty()) {
            BlockFeatures currentFeature = stack.pop();

            for (int i = 0; i < currentFeature.getBlock().getSuccessorCount(); i++) {
                HIRBlock successorBlock = currentFeature.getBlock().getSuccessorAt(i);

                // do not analyze beyond dominators' domain
                if (!initBlock.dominates(successorBlock)) {
                    continue;
                }

                Node successor = successorBlock.getEndNode();

                if (!visitedNodes.contains(successor)) {
                    Optional<? extends GraphMLFeatures> successorNodeFeatures = featuresContainer.get(successor);
                    if (successorNodeFeatures.isEmpty()) {
                        // Every dominated block reached here must have features. A missing entry
                        // is treated as a fatal inconsistency, not as size zero.
                        throw VMError.shouldNotReachHere("Successor node has no present features.");
                    }
                    BlockFeatures successorFeature = (BlockFeatures) successorNodeFeatures.get();

                    // The value is unboxed as Integer, so the assembly-size feature must hold an
                    // Integer, or a ClassCastException follows.
                    totalAssemblySize += (Integer) successorFeature.getAssemblySize().getValue();
                    totalHasSinkNode = totalHasSinkNode || hasControlSinkNode(successorFeature.getNodeTypes());

                    stack.push(successorFeature);
                    visitedNodes.add(successor);
                }
            }
        }

        return Pair.create(totalAssemblySize, totalHasSinkNode);
    }
}
