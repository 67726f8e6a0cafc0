/*
 * Predicts one branch probability for each IfNode that a feature provider reports, using a
 * per-node ONNX model with no graph structure. computeProbabilities gathers one feature vector per
 * IfNode, converts each to a float row, runs the rows through the preprocessor and then through
 * inferProbabilities, and pairs the i-th probability with the i-th IfNode. loadModel builds both
 * the preprocessor and the model from ONNX files in one directory, and both use the given
 * inferencer.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.models.AbstractProfileInferenceModel;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.InferencePreprocessor;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

public class OnnxProfileInferenceModel extends ProfileInferenceModel {
    public OnnxProfileInferenceModel(final EconomicMap<String, List<String>> datasetFeatures, final com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeaturePreprocessor preprocessor, Path modelDir, Inferencer inferencer)
                    throws Inferencer.InferenceException {
        super(datasetFeatures, preprocessor, modelDir, inferencer);
    }

    @Override
    public InferenceResult computeProbabilities(FeatureProvider<Node, NodeFeatures> featureProvider,
                                                            StructuredGraph graph) throws Exception {
        final Set<Node> nodes = featureProvider.getNodes();

        List<Node> bernNodes = new ArrayList<>();
        List<NodeFeatures> features = new ArrayList<>();

        // Unlike the block model, nodes that are not IfNodes are skipped entirely, so each row
        // belongs to exactly one IfNode.
        for (Node node : nodes) {
            if (node instanceof IfNode) {
                bernNodes.add(node);
                final Optional<NodeFeatures> featureOpt = featureProvider.getFeature(node);
                // No meta-data was given.
                assert featureOpt.isPresent() : "Can not infer conditional probabilities: missing feature for the node: " + node;
                features.add(featureOpt.get());
            }
        }
        // Results are matched to bernNodes by position, so each IfNode must contribute exactly one
        // row.
        if (bernNodes.size() != features.size()) {
            throw new Exception("Fatal error: invalid feature extraction in the ML profile inference phase.");
        }
        // With no IfNode, null is returned before any preprocessing or inference.
        if (bernNodes.isEmpty()) {
            return null;
        }

        float[][] dataset = new float[features.size()][];
        // Rows follow the iteration order of the node set, which is also the order of bernNodes.
        for (int i = 0; i < features.size(); i++) {
            final var fv = features.get(i).getFeatureVector(datasetFeatures);
            dataset[i] = new float[fv.size()];
            for (int j = 0; j < fv.size(); ++j) {
                dataset[i][j] = fv.get(j);
            }
        }

        // preprocess data
        var preprocessedFeatures = preprocessor.preprocess(dataset, graph.getDebug());

        // infer branch probability
        final float[] result = inferProbabilities(preprocessedFeatures, graph.getDebug());
        // inferProbabilities keeps the first output column of each row and asserts one output row
        // per input row, so result[i] belongs to bernNodes.get(i).
        return new InferenceResult(bernNodes, result);
    }

    /**
     * Loads the model from provided folder path. Loads following files: dataset.config
     * preprocessing.onnx model.onnx
     *
     * @param modelDir the model directory
     * @return OnnxProfileInferenceModel
     * @throws JsonParserException
     * @throws IOException
     * @throws Inferencer.InferenceException
     * @throws UnsatisfiedLinkError
     */
    public static OnnxProfileInferenceModel loadModel(Path modelDir, Inferencer inferencer) throws JsonParserException, IOException, Inferencer.InferenceException, UnsatisfiedLinkError {
        // -- load dataset feature config
        final Path configFilePath = ProfileInferenceModel.resolveExistingFile(modelDir, "dataset.config");
        // The parsed config is later passed to getFeatureVector; the base constructor notes that
        // its feature order matters.
        EconomicMap<String, List<String>> datasetFeatures = AbstractProfileInferenceModel.parseDatasetConfig(configFilePath);

        // -- create preprocessor
        var preprocessorInstance = InferencePreprocessor.create(ProfileInferenceModel.resolveExistingFile(modelDir, "preprocessing.onnx"), inferencer);

        // -- create model
        var model = new OnnxProfileInferenceModel(datasetFeatures, preprocessorInstance, ProfileInferenceModel.resolveExistingFile(modelDir, "model.onnx"), inferencer);
        // The preprocessor is itself an ONNX model run through the same inferencer; close on the
        // base class releases the preprocessor before the model session and environment.
        return model;
    }
}
