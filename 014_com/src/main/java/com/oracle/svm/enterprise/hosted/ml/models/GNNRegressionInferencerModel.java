/*
 * Turns the per-node features of one graph into graph-shaped input for a GNN. That input has one
 * feature row per block, a directed edge list from each block to its successor blocks, and
 * per-edge markers. The markers tell the model which edges leave a predicted two-way if and
 * whether each edge is its true or false branch. The model returns one probability per evaluated
 * if, matched by position with the list of evaluated nodes. load assembles an instance from a
 * model directory holding dataset.config, preprocessing.json and model.onnx. Any mismatch between
 * metadata, block ids and edges fails hard through VMError.shouldNotReachHere.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.models.ControlSplitProfilesMLModel;
import com.oracle.svm.enterprise.hosted.ml.features.BlockFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.GNNInferencerPreprocessingPipeline;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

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
 * GNN profiler model.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public class GNNRegressionInferencerModel extends ControlSplitRegressionInferencerModel {
    /**
     * An if has exactly two successors; blocks whose outward list has another size are never
     * predicted.
     */
    protected static final int IF_SUCCESSOR_COUNT = 2;

    public GNNRegressionInferencerModel(EconomicMap<String, List<String>> encoders,
                    GraphMLFeaturesPreprocessing preprocessingUtils,
                    Path modelPath,
                    Inferencer inferencer) throws Inferencer.InferenceException {
        super(encoders, preprocessingUtils, modelPath, inferencer);
    }

    @Override
    public ControlSplitProfilesMLModel.NodeProbabilities run(GraphMLFeaturesContainer<Node, GraphMLFeatures> featuresContainer, DebugContext debug) throws Exception {
        // Every node contributes a feature row, in the container's key order, but only IfNodes
        // become prediction candidates.
        List<Node> nodes = new ArrayList<>();
        List<GraphMLFeatures> features = new ArrayList<>();
        for (Node node : featuresContainer.keySet()) {
            final Optional<GraphMLFeatures> value = featuresContainer.get(node);
            // With assertions off, a missing feature surfaces as an exception from Optional.get
            // instead of this message.
            assert value.isPresent() : "Can not infer conditional probabilities: missing feature for the node: " + node;
            features.add(value.get());
            if (node instanceof IfNode) {
                nodes.add(node);
            }
        }
        // Null means the graph has no if nodes at all, unlike the empty result returned further
        // down when none qualifies.
        if (nodes.isEmpty()) {
            return null;
        }
        EconomicMap<Integer, Integer> blockToId = EconomicMap.create(Equivalence.DEFAULT);
        ArrayList<BlockFeatures.BlockFeaturesMetadata> metaDataInfo = new ArrayList<>();
        float[][] featuresArr = new float[features.size()][];
        int edgeSize = 0;
        for (int i = 0; i < features.size(); i++) {
            // Every feature must be a BlockFeatures carrying metadata; another type fails the cast
            // and missing metadata is fatal.
            BlockFeatures.BlockFeaturesMetadata metaData = ((BlockFeatures) features.get(i)).getBlockFeaturesMetadata();
            if (metaData == null) {
                throw VMError.shouldNotReachHere("Meta data for the feature is not available.");
            }
            metaDataInfo.add(metaData);
            // Maps a block id to its row index; a repeated block id would point to the later row.
            blockToId.put(metaData.blockId(), i);
            List<Float> currFeatures = features.get(i).toModel(encoders);
            featuresArr[i] = new float[currFeatures.size()];
            for (int j = 0; j < currFeatures.size(); j++) {
                featuresArr[i][j] = currFeatures.get(j);
            }
            // Edges are counted up front so that the edge arrays can be allocated at their exact
            // size.
            edgeSize += metaData.outwardIds().size();
        }
        ArrayList<Node> evaluatedNodes = new ArrayList<>();
        // Row 0 holds edge sources and row 1 holds edge targets, both given as feature-row indices
        // rather than block ids.
        long[][] edgeIndex = new long[2][edgeSize];
        long[] isControlSplit = new long[edgeSize];
        long[] branchesOrder = new long[edgeSize];
        int edgeCounter = 0;
        for (int i = 0; i < metaDataInfo.size(); i++) {
            // A block is predicted only if its end node is one of the IfNodes collected above and
            // it has exactly two outward blocks.
            boolean isMarkedForInference = nodes.contains(metaDataInfo.get(i).endNode());
            boolean hasTwoBranches = metaDataInfo.get(i).outwardIds().size() == IF_SUCCESSOR_COUNT;
            // Holds the source row index, or -1 when the block is not predicted. Example: row 3
            // ending in a predicted if with successor rows 4 and 7 gives edges (3,4) and (3,7),
            // both marked 3, with branch orders 0 and 1 chosen by which successor begins each
            // target block.
            int shouldPredict = isMarkedForInference && hasTwoBranches ? i : -1;
            if (shouldPredict != -1) {
                evaluatedNodes.add(metaDataInfo.get(i).endNode());
            }
            for (Integer neighbourBlockId : metaDataInfo.get(i).outwardIds()) {
                // Every outward block id must also have a feature row, otherwise no target index
                // exists.
                if (!blockToId.containsKey(neighbourBlockId)) {
                    throw VMError.shouldNotReachHere(
                                    "Unknown neighbor: for block %s with neighbours %s, we ask for neighbour %s."
                                                    .formatted(metaDataInfo.get(i).blockId(), metaDataInfo.get(i).outwardIds(), neighbourBlockId));
                }

                edgeIndex[0][edgeCounter] = i; // Source
                edgeIndex[1][edgeCounter] = blockToId.get(neighbourBlockId); // Target
                isControlSplit[edgeCounter] = shouldPredict;

                if (shouldPredict != -1) {
                    assert metaDataInfo.get(i).endNode() instanceof IfNode : ("Profile inference is performed only on if nodes but the %s node given.".formatted(metaDataInfo.get(i).endNode()));
                    AbstractBeginNode trueSuccessor = ((IfNode) metaDataInfo.get(i).endNode()).getSuccessor(true);
                    AbstractBeginNode falseSuccessor = ((IfNode) metaDataInfo.get(i).endNode()).getSuccessor(false);
                    // The branch is identified by comparing the target block's begin node with the
                    // if's true and false successors.
                    Node neighbourBlockBegin = metaDataInfo.get(blockToId.get(neighbourBlockId)).block().getBeginNode();
                    if (trueSuccessor.equals(neighbourBlockBegin)) {
                        branchesOrder[edgeCounter] = 0;
                    } else if (falseSuccessor.equals(neighbourBlockBegin)) {
                        branchesOrder[edgeCounter] = 1;
                    } else {
                        throw VMError.shouldNotReachHere("Couldn't determine whether %s is the true (%s) or false (%s) branch for %s.".formatted(neighbourBlockBegin, trueSuccessor, falseSuccessor,
                                        metaDataInfo.get(i).endNode()));
                    }
                } else {
                    // Edges that do not leave a predicted if carry -1 in both marker arrays.
                    branchesOrder[edgeCounter] = -1;
                }
                edgeCounter++;
            }
        }

        // Guards that exactly as many edges were filled as were counted during allocation.
        if (edgeCounter != edgeSize) {
            throw VMError.shouldNotReachHere("Size not matching %s != %s".formatted(edgeCounter, edgeSize));
        }

        // When no if qualifies, the model is not called and an empty probability array is
        // returned.
        if (evaluatedNodes.isEmpty()) {
            return new ControlSplitProfilesMLModel.NodeProbabilities(evaluatedNodes, new float[0]);
        }

        // Preprocessing is applied to the feature rows only, after the edge arrays have been built
        // from the raw row order.
        featuresArr = preprocessingUtils.preprocess(featuresArr, debug);
        float[] outputProbabilities = infer(featuresArr, edgeIndex, isControlSplit, branchesOrder, debug);
        // One probability per evaluated if is expected; evaluatedNodes was filled in row order,
        // which the model output must follow.
        if (outputProbabilities.length != evaluatedNodes.size()) {
            throw VMError.shouldNotReachHere("Fatal Error: can not infer the control split branches probabilities - number of inferred probabilities differs from given number of control split nodes.");
        }
        return new ControlSplitProfilesMLModel.NodeProbabilities(evaluatedNodes, outputProbabilities);
    }

    /**
     * All three files are checked by loadResource before the constructor opens the native session,
     * so a missing file fails first.
     */
    public static GNNRegressionInferencerModel load(Path modelArtifact, Inferencer inferencer) throws JsonParserException, IOException, Inferencer.InferenceException, UnsatisfiedLinkError {
        // load dataset configuration file that defines features encoders
        Path datasetConfigPath = loadResource(modelArtifact, "dataset.config");
        EconomicMap<String, List<String>> encoders = loadEncoders(datasetConfigPath);

        // load preprocessing pipeline configuration file
        Path preprocessingPath = loadResource(modelArtifact, "preprocessing.json");
        GNNInferencerPreprocessingPipeline preprocessingUtils = GNNInferencerPreprocessingPipeline.load(preprocessingPath);

        // check if the model exists
        Path modelPath = loadResource(modelArtifact, "model.onnx");
        return new GNNRegressionInferencerModel(encoders, preprocessingUtils, modelPath, inferencer);
    }
}
