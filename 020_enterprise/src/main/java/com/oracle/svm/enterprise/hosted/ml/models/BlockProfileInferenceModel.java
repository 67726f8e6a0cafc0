/*
 * Predicts branch probabilities for the IfNodes of a graph with an ONNX graph model whose graph is
 * made of basic blocks and their neighbour links. computeProbabilities turns each node's block
 * features into one float row and maps block ids to row indices. It then builds parallel edge
 * arrays: the source and target rows, the row of the control split the edge leaves (or -1), and
 * which of its two successors the edge reaches (or -1). The rows are preprocessed and passed with
 * the edges to the base class graph inference, and the returned probabilities are paired by
 * position with the binary IfNodes found. loadModel reads the dataset config, a mean/std scaler
 * and the ONNX model from one directory.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.models.AbstractProfileInferenceModel;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.BlockFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.MeanStdScaler;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class BlockProfileInferenceModel extends ProfileInferenceModel {

    /**
     * modelDir receives the model.onnx path from loadModel and is handed to the base constructor,
     * which opens the ONNX session on it.
     */
    public BlockProfileInferenceModel(final EconomicMap<String, List<String>> datasetFeatures, final com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeaturePreprocessor preprocessor, Path modelDir, Inferencer inferencer)
                    throws Inferencer.InferenceException {
        super(datasetFeatures, preprocessor, modelDir, inferencer);
    }

    // Message passing over the graph (graph representation is basis block edges)
    // Each block contributes one edge per neighbour (= len(neighbours))
    @Override
    public InferenceResult computeProbabilities(com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider<Node, NodeFeatures> featureProvider, StructuredGraph graph)
                    throws Exception {
        final Set<Node> nodes = featureProvider.getNodes();

        // Only IfNodes can become control splits, but every node's features become a row, so
        // blocks that do not branch still take part in the message passing.
        List<Node> bernNodes = new ArrayList<>();
        List<NodeFeatures> features = new ArrayList<>();

        for (Node node : nodes) {
            final Optional<NodeFeatures> featureOpt = featureProvider.getFeature(node);
            // No meta-data was given.
            assert featureOpt.isPresent() : "Can not infer conditional probabilities: missing feature for the node: " + node;
            features.add(featureOpt.get());
            if (node instanceof IfNode) {
                bernNodes.add(node);
            }
        }

        // With no IfNode at all, null is returned and no preprocessing or inference runs; this
        // differs from the empty result returned further down when IfNodes exist but none is
        // binary.
        if (bernNodes.isEmpty()) {
            return null;
        }

        // Maps a block id to its row index in features, so neighbour ids can be turned into row
        // indices; a repeated block id keeps the last row put.
        final EconomicMap<Integer, Integer> id2featIdx = EconomicMap.create(Equivalence.DEFAULT);
        List<BlockFeatures.GraphMLFeaturesMetadata> metaFeatures = new ArrayList<>();
        float[][] structureLessFeatures = new float[features.size()][];
        int edgeNum = 0;

        for (int i = 0; i < features.size(); ++i) {
            final BlockFeatures.GraphMLFeaturesMetadata meta = ((BlockFeatures) features.get(i)).getGraphMLFeaturesMetadata();
            if (meta == null) {
                throw VMError.shouldNotReachHere("Meta data for the feature is not available.");
            }
            metaFeatures.add(meta);
            id2featIdx.put(meta.getBlockId(), i);
            // Integer feature values are widened to float; row i lines up with features and
            // metaFeatures, so edge indices address rows of the dataset.
            final List<Integer> fv = features.get(i).getFeatureVector(datasetFeatures);
            structureLessFeatures[i] = new float[fv.size()];
            for (int j = 0; j < fv.size(); ++j) {
                structureLessFeatures[i][j] = fv.get(j);
            }
            // One edge per listed neighbour: rows with 2, 1 and 0 neighbours give edgeNum 3, and
            // the edge arrays below are sized by it.
            edgeNum += meta.getNeighbourIds().size();
        }

        List<Node> controlSplitNodes = new ArrayList<>();
        // edges[0] holds source rows and edges[1] target rows; all four edge arrays are indexed by
        // the same edgeId.
        long[][] edges = new long[2][edgeNum]; // neighbours
        long[] edgeConnectedSplitIds = new long[edgeNum];
        long[] edgeSplitBranchOrdinals = new long[edgeNum];

        // source block id - target block id
        int edgeId = 0;
        for (int i = 0; i < metaFeatures.size(); ++i) {
            final boolean bernNode = bernNodes.contains(metaFeatures.get(i).getNode());
            final boolean binary = metaFeatures.get(i).getSuccessorBcis().size() == SUCCESSOR_COUNT;
            // A row counts as a control split only if it is an IfNode with exactly SUCCESSOR_COUNT
            // successor bcis; its id is the row index i, not its position in controlSplitNodes,
            // and -1 marks edges leaving other blocks.
            final int controlSplitId = (bernNode && binary) ? i : -1;
            if (controlSplitId != -1) {
                controlSplitNodes.add(metaFeatures.get(i).getNode());
            }
            for (Integer neighbourId : metaFeatures.get(i).getNeighbourIds()) {
                // Every neighbour must have its own feature row, otherwise the edge would have no
                // target row, so this fails hard.
                if (!id2featIdx.containsKey(neighbourId)) {
                    throw VMError.shouldNotReachHere("Unknown neighbor: for block %s with neighbours %s, we ask for neighbour %s."
                                    .formatted(metaFeatures.get(i).getBlockId(), metaFeatures.get(i).getNeighbourIds(), neighbourId));
                }
                edges[0][edgeId] = i;
                edges[1][edgeId] = id2featIdx.get(neighbourId);
                edgeConnectedSplitIds[edgeId] = controlSplitId;
                // Example: for successor bcis [10, 20], a neighbour block at bci 20 gets ordinal 1
                // and one at bci 10 gets ordinal 0; a neighbour matching neither fails.
                final int neighbourBci = metaFeatures.get(id2featIdx.get(neighbourId)).getBci();
                if (controlSplitId != -1) {
                    // The neighbour is matched to a successor by bci. The ordinal recorded is the
                    // index of the matched successor.
                    if (Objects.equals(metaFeatures.get(i).getSuccessorBcis().get(0), neighbourBci)) {
                        edgeSplitBranchOrdinals[edgeId] = 0; // first successor
                    } else if (Objects.equals(metaFeatures.get(i).getSuccessorBcis().get(1), neighbourBci)) {
                        edgeSplitBranchOrdinals[edgeId] = 1; // second successor
                    } else {
                        throw VMError.shouldNotReachHere("Unknown neighbor bci: neighbor %s has bci %s, but given %s".formatted(neighbourId, neighbourBci, metaFeatures.get(i).getSuccessorBcis()));
                    }
                } else {
                    edgeSplitBranchOrdinals[edgeId] = -1;
                }
                edgeId++;
            }
        }
        // Guards that the second pass filled exactly the edges counted in the first, so no array
        // slot is left at its zero default.
        if (edgeId != edgeNum) {
            throw VMError.shouldNotReachHere("Size not matching %s != %s".formatted(edgeId, edgeNum));
        }

        // IfNodes exist but none has two successor bcis, so an empty result is returned without
        // running the model.
        if (controlSplitNodes.isEmpty()) {
            return new InferenceResult(controlSplitNodes, new float[0]);
        }

        // Only the node feature rows are scaled; the edge arrays are passed to the model
        // unchanged.
        final float[][] dataset = preprocessor.preprocess(structureLessFeatures, graph.getDebug());

        // The result is paired with controlSplitNodes by position, so its length must equal their
        // count, which is checked below.
        final float[] result = inferGraphProbabilities(dataset, edges, edgeConnectedSplitIds, edgeSplitBranchOrdinals, graph.getDebug());

        if (result.length != controlSplitNodes.size()) {
            throw VMError
                            .shouldNotReachHere("Fatal Error: can not infer the control split branches probabilities - number of inferred probabilities differs from given number of control split nodes.");
        }

        return new InferenceResult(controlSplitNodes, result);
    }

    /**
     * Loads the model from provided folder path. Loads following files: dataset.config,
     * preprocessing.json, model.onnx
     *
     * @param modelDir the model directory
     * @return BlockProfileInferenceModel
     * @throws JsonParserException
     * @throws IOException
     * @throws Inferencer.InferenceException
     * @throws UnsatisfiedLinkError
     */
    public static BlockProfileInferenceModel loadModel(Path modelDir, Inferencer inferencer) throws JsonParserException, IOException, Inferencer.InferenceException, UnsatisfiedLinkError {
        // -- load dataset feature config
        final Path configFilePath = ProfileInferenceModel.resolveExistingFile(modelDir, "dataset.config");
        // The config is parsed before the scaler file is looked up; each resolveExistingFile call
        // throws if its file is missing or unreadable, so loading stops at the first such file.
        EconomicMap<String, List<String>> datasetFeatures = AbstractProfileInferenceModel.parseDatasetConfig(configFilePath);

        // -- load preprocessor params
        final Path preprocessor = ProfileInferenceModel.resolveExistingFile(modelDir, "preprocessing.json");
        // The JSON parameters become a MeanStdScaler, which computeProbabilities uses to scale the
        // rows before inference.
        final MeanStdScaler preprocessorInstance = MeanStdScaler.load(preprocessor);

        final Path onnxFileLocation = ProfileInferenceModel.resolveExistingFile(modelDir, "model.onnx");
        // Construction opens the native ONNX session on model.onnx and can throw
        // Inferencer.InferenceException.
        var model = new BlockProfileInferenceModel(datasetFeatures, preprocessorInstance, onnxFileLocation, inferencer);
        return model;
    }
}
