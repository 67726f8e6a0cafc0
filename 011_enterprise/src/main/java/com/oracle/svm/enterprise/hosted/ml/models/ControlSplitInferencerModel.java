package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.FeatureSet;
import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeatureTransformer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.models.ProfileInferenceModel;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.BlockFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.HostedFeatureTransformer;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer.InferenceException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * Model for the control split prediction task.
 */
public class ControlSplitInferencerModel extends AbstractInferencerModel {
    /**
     *  We currently only support two-way branches.
     */
    protected static final int BRANCH_COUNT = 2;

    /**
     * Opens the inference session eagerly, so a broken model file fails at construction rather
     * than at first use.
     */
    public ControlSplitInferencerModel(EconomicMap<String, List<String>> encoders, FeatureTransformer transformer, Path path, Inferencer inferencer) throws InferenceException {
        super(encoders, transformer, path, inferencer);
    }

    /**
     Infer profiles for a single method. The structure of the method is represented by "blocks" of "edges".
     The features of the blocks are obtained from a single feature provider.
     */
    @Override
    public ProfileInferenceModel.InferredProbabilities inferProbabilities(FeatureProvider<Node, FeatureSet> provider, DebugContext debug) throws Exception {
        // Step one - look up the features the provider has for us, i.e. information about the
        // structure of the control flow graph and the values to feed the ML backend.
        List<Node> allControlSplitNodes = new ArrayList<>();
        List<FeatureSet> rawBlockFeatures = new ArrayList<>();
        // The same provider order fixes each block's buffer index, used later as the edge source
        // and target ids.
        for (Node key : provider.keys()) {
            Optional<FeatureSet> optionalBlockFeatures = (Optional) provider.getFeatures(key);
            assert optionalBlockFeatures.isPresent() : "Can not infer conditional probabilities: missing feature for the node: " + key;
            rawBlockFeatures.add(optionalBlockFeatures.get());
            if (key instanceof IfNode) {
                allControlSplitNodes.add(key);
            }
        }

        // Null, not an empty result, means the method has no IfNode at all.
        if (allControlSplitNodes.isEmpty()) {
            return null;
        }

        // Step two - feed "BlockFeatures" into the appropriate structures to establish the set of
        // edges we are going to operate on and acquire the feature values. It's worth noting
        // here that we can not assume that the edge source / edge target identifiers will be small
        // (start at zero, have no gaps) so we will map those different IDs to a pure index which
        // will allow matrix-based operation.
        EconomicMap<Integer, Integer> nodeIdToBufferIndex = EconomicMap.create(Equivalence.DEFAULT);
        ArrayList<BlockFeatures.Metadata> blockFeaturess = new ArrayList<>();
        float[][] blockFeaturesBuffer = new float[rawBlockFeatures.size()][];
        // Each neighbour id counts as one outgoing edge, so the edge arrays can be sized before
        // they are filled.
        int numEdges = 0;

        for (int i = 0; i < rawBlockFeatures.size(); i++) {
            BlockFeatures.Metadata blockFeatures = ((BlockFeatures) rawBlockFeatures.get(i)).getBlockFeaturesMetadata();
            if (blockFeatures == null) {
                throw VMError.shouldNotReachHere("Meta data for the feature is not available.");
            }
            blockFeaturess.add(blockFeatures);
            // Block ids may be sparse or large; this map turns them into dense row numbers of
            // blockFeaturesBuffer.
            nodeIdToBufferIndex.put(blockFeatures.getBlockId(), i);
            List<Float> blockFeatureValue = rawBlockFeatures.get(i).toFeatureVector(encoders);
            blockFeaturesBuffer[i] = new float[blockFeatureValue.size()];
            for (int j = 0; j < blockFeatureValue.size(); j++) {
                float blockFeatureValueFloat = blockFeatureValue.get(j);
                blockFeaturesBuffer[i][j] = blockFeatureValueFloat;
            }
            numEdges += blockFeatures.getNeighbourIds().size();
        }

        ArrayList<Node> invokeCallFrequencySupportedSplit = new ArrayList<>();
        long[][] edgeIndex = new long[2][numEdges];
        long[] blockConditionalProbabilityIndices = new long[numEdges];
        long[] blockConditionalProbabilityFlowDirections = new long[numEdges];

        int edgeIndexPtr = 0;

        for (int i = 0; i < blockFeaturess.size(); i++) {
            // Only if nodes with exactly two successors are predicted
            boolean isSupportdIfNode =  allControlSplitNodes.contains(blockFeaturess.get(i).getControlSplitNode());
            boolean supportsTwoWayBranches = blockFeaturess.get(i).getNeighbourIds().size() == BRANCH_COUNT;
            // Minus one marks an edge whose source block is not a predicted split, both in the
            // index array and in the direction array.
            int ifNodeIndex = isSupportdIfNode && supportsTwoWayBranches ? i : -1;

            // Add to invokeCallFrequencySupportedSplit only the supported split nodes.
            if (ifNodeIndex != -1) {
                invokeCallFrequencySupportedSplit.add(blockFeaturess.get(i).getControlSplitNode());
            }
            for (Integer neighbourId : blockFeaturess.get(i).getNeighbourIds()) {

                if (!nodeIdToBufferIndex.containsKey(neighbourId)) {
                    throw VMError.shouldNotReachHere("Unknown neighbor: for block %s with neighbours %s, we ask for neighbour %s.".formatted(
                            blockFeaturess.get(i).getBlockId(),
                            blockFeaturess.get(i).getNeighbourIds(),
                            neighbourId));
                }

                // Row 0 holds the source block index and row 1 the target index, so edge k is
                // (edgeIndex[0][k], edgeIndex[1][k]).
                edgeIndex[0][edgeIndexPtr] = i;
                edgeIndex[1][edgeIndexPtr] = nodeIdToBufferIndex.get(neighbourId);

                blockConditionalProbabilityIndices[edgeIndexPtr] = ifNodeIndex;
                if (ifNodeIndex != -1) {
                    assert blockFeaturess.get(i).getControlSplitNode() instanceof IfNode : "Profile inference is performed only on if nodes but the %s node given.".formatted(blockFeaturess.get(i).getControlSplitNode());
                    AbstractBeginNode trueBranch = ((IfNode) blockFeaturess.get(i).getControlSplitNode()).getSuccessor(true);
                    AbstractBeginNode falseBranch = ((IfNode) blockFeaturess.get(i).getControlSplitNode()).getSuccessor(false);
                    AbstractBeginNode neighbourBranch = blockFeaturess.get(nodeIdToBufferIndex.get(neighbourId)).getBlock().getBeginNode();
                    // The true branch is encoded as 0 and the false branch as 1; a neighbour
                    // matching neither stops compilation.
                    if (trueBranch.equals(neighbourBranch)) {
                        blockConditionalProbabilityFlowDirections[edgeIndexPtr] = 0;
                    } else if (falseBranch.equals(neighbourBranch)) {
                        blockConditionalProbabilityFlowDirections[edgeIndexPtr] = 1;
                    } else {
                        throw VMError.shouldNotReachHere(
                                "Couldn't determine whether %s is the true (%s) or false (%s) branch for %s.".formatted(neighbourBranch, trueBranch, falseBranch, blockFeaturess.get(i).getControlSplitNode()));
                    }
                } else {
                    blockConditionalProbabilityFlowDirections[edgeIndexPtr] = -1;
                }
                edgeIndexPtr++;
            }
        }
        // Guards the pointer against the precomputed count, since both loops walk the same
        // neighbour lists.
        if (edgeIndexPtr != numEdges) {
            throw VMError.shouldNotReachHere("Size not matching %s != %s".formatted(edgeIndexPtr, numEdges));
        }

        // With splits present but none two-way, an empty result is returned without calling the
        // model.
        if (invokeCallFrequencySupportedSplit.isEmpty()) {
            return new ProfileInferenceModel.InferredProbabilities(invokeCallFrequencySupportedSplit, new float[0]);
        }

        // Step three - perform the actual ML-based inference
        float[] controlSplitProbabilities = inferProfilesTimed(transformer.transform(blockFeaturesBuffer, debug), edgeIndex, blockConditionalProbabilityIndices, blockConditionalProbabilityFlowDirections,
                debug);

        // The model must give exactly one probability per supported split, in the order the splits
        // were added.
        if (controlSplitProbabilities.length != invokeCallFrequencySupportedSplit.size()) {
            throw VMError.shouldNotReachHere(
                    "Fatal Error: can not infer the control split branches probabilities - number of inferred probabilities differs from given number of control split nodes.");
        }

        // Step four - return a package of inference results.
        return new ProfileInferenceModel.InferredProbabilities(invokeCallFrequencySupportedSplit, controlSplitProbabilities);
    }

    /**
     * This method does the following: <br>
     * 1. deserializes model artifacts from a given directory, <br>
     * 2. loads the preprocessing transformer, <br>
     * 3. returns a model ready to use in inference.
     */
    public static ControlSplitInferencerModel load(Path modelDir, Inferencer inferencer) throws JsonParserException, IOException, InferenceException, UnsatisfiedLinkError {
        // These read files from within a predefined model dir, and read them using
        // feature-specific tools.
        EconomicMap<String, List<String>> encoders = readDatasetConfig(resolveRequiredFile(modelDir, "dataset.config"));
        HostedFeatureTransformer transformer = HostedFeatureTransformer.read(resolveRequiredFile(modelDir, "preprocessing.json"));
        Path model = resolveRequiredFile(modelDir, "model.onnx");
        return new ControlSplitInferencerModel(encoders, transformer, model, inferencer);
    }
}
