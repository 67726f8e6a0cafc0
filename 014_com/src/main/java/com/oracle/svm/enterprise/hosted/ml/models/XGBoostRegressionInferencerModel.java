/*
 * Predicts values for if-nodes with an XGBoost regression model run through ONNX. run keeps only
 * the IfNode entries of a feature container and encodes their features into float rows. The rows
 * then pass through the ONNX preprocessing pipeline before infer, and the results are returned as
 * NodeProbabilities paired with the nodes in collection order. load builds the instance from the
 * dataset config, the preprocessing model and the regression model stored in one artifact.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.models.ControlSplitProfilesMLModel;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.XGBoostInferencerPreprocessingPipeline;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

/**
 * XGBoost inferencer model that handles regression.
 * This class extends ControlSplitRegressionInferencerModel and leverages ML inference API
 * for regression. Additionally, the class includes ONNX preprocessing pipeline to properly format ML
 * input features for XGBoost ONNX models.
 */
public class XGBoostRegressionInferencerModel extends ControlSplitRegressionInferencerModel {
    
    public XGBoostRegressionInferencerModel(EconomicMap<String, List<String>> encoders,
                                            GraphMLFeaturesPreprocessing preprocessingUtils,
                                            Path modelPath,
                                            Inferencer inferencer)
            throws Inferencer.InferenceException {
        super(encoders, preprocessingUtils, modelPath, inferencer);
    }

    @Override
    public ControlSplitProfilesMLModel.NodeProbabilities run(GraphMLFeaturesContainer<Node, GraphMLFeatures> featuresContainer, DebugContext debug) throws Exception {
        List<Node> nodes = new ArrayList<>();
        List<GraphMLFeatures> features = new ArrayList<>();
        // Only IfNode entries are used; every other node in the container is ignored.
        for (Node node : featuresContainer.keySet()) {
            if (node instanceof IfNode) {
                nodes.add(node);
                Optional<GraphMLFeatures> value = featuresContainer.get(node);
                // The assert is checked only when assertions are enabled; otherwise an empty
                // Optional makes value.get() throw NoSuchElementException.
                assert value.isPresent() : "Can not infer conditional probabilities: missing feature for the node: " + node;
                features.add(value.get());
            }
        }
        if (nodes.size() != features.size()) {
            throw new Exception("Fatal error: invalid feature extraction in the ML profile inference phase.");
        }
        // With no IfNode in the container, null is returned instead of an empty result, so callers
        // must check for null.
        if (nodes.isEmpty()) {
            return null;
        }
        float[][] featuresArr = new float[features.size()][];
        for (int i = 0; i < features.size(); ++i) {
            List<Float> currFeatures = features.get(i).toModel(encoders);
            featuresArr[i] = new float[currFeatures.size()];
            for (int j = 0; j < currFeatures.size(); j++) {
                featuresArr[i][j] = currFeatures.get(j);
            }
        }
        // The preprocessed array replaces the raw rows. NodeProbabilities pairs nodes.get(i) with
        // result i, so row order must match node order.
        featuresArr = preprocessingUtils.preprocess(featuresArr, debug);
        return new ControlSplitProfilesMLModel.NodeProbabilities(nodes, infer(featuresArr, debug));
    }

    public static XGBoostRegressionInferencerModel load(Path modelArtifact, Inferencer inferencer) throws JsonParserException, IOException, Inferencer.InferenceException, UnsatisfiedLinkError {
        // This model reads dataset.config with loadEncoders, and it also loads preprocessing.onnx
        // with the same inferencer so that run can preprocess rows before inference.
        Path datasetConfigPath = loadResource(modelArtifact, "dataset.config");
        EconomicMap<String, List<String>> encoders = loadEncoders(datasetConfigPath);
        Path preprocessingPath = loadResource(modelArtifact, "preprocessing.onnx");
        XGBoostInferencerPreprocessingPipeline preprocessingUtils = XGBoostInferencerPreprocessingPipeline.load(preprocessingPath, inferencer);
        Path modelPath = loadResource(modelArtifact, "model.onnx");
        return new XGBoostRegressionInferencerModel(encoders, preprocessingUtils, modelPath, inferencer);
    }
}
