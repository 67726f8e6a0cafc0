/*
 * Turns per-method analysis features into class predictions with an XGBoost ONNX classifier, and
 * can check the loaded model against stored expected outputs. load reads the encoders, the model
 * path and, only when VerifyMLModelInference is on, the verification data, then builds the
 * instance. The constructor runs that check right after the parent constructor. Both run overloads
 * collect methods that have features, encode them into float rows and run inference. They then
 * pair each prediction back to its method by index. One overload uses the class labels output by
 * the model, the other thresholds the class-1 probability.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.shared.util.LogUtils;
import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

/**
 * XGBoost inferencer model that handles both classification and probability prediction.
 * This class extends GraphProfilesInferencerModel and leverages the inference API
 * for classification and probability predictions.
 */
public class XGBoostClassificationInferencerModel extends GraphProfilesInferencerModel {

    /**
     * Test feature vectors used for verifying ONNX model inference.
     */
    private float[][] testFeatures;

    /**
     * Expected probability predictions corresponding to {@link #testFeatures}.
     */
    private float[][] testProbabilityPredictions;

    /**
     * Expected classification labels corresponding to {@link #testFeatures}.
     */
    private int[] testPredictions;

    /**
     * Filename containing dataset configuration settings (e.g., field encoders).
     */
    private static final String ENCODERS_JSON = "encoders.json";

    /**
     * Filename containing the serialized ONNX model.
     */
    private static final String MODEL_ONNX = "model.onnx";

    /**
     * Filename containing sample inference results for model verification (test features, probability predictions and class predictions).
     */
    private static final String ONNX_VERIFY_JSON = "onnx_verify.json";

    /**
     * Keys read from the verification JSON by load: feature rows, per-row probability vectors and
     * per-row expected class labels.
     */
    private static final String FIELD_TEST_FEATURES = "test_features";
    private static final String FIELD_TEST_PROBA_PREDICTIONS = "test_proba_predictions";
    private static final String FIELD_TEST_PREDICTIONS = "test_predictions";

    /**
     * The test lists are only converted when VerifyMLModelInference is on, which is also the only
     * case in which load reads them; otherwise they arrive as null and the three test fields stay
     * null.
     */
    public XGBoostClassificationInferencerModel(EconomicMap<String, List<String>> encoders,
                                        GraphMLFeaturesPreprocessing preprocessingUtils,
                                        Path modelPath,
                                        Inferencer inferencer,
                                        List<List<Double>> testFeatures,
                                        List<List<Double>> testProbabilityPredictions,
                                        List<Integer> testPredictions)
            throws Inferencer.InferenceException {
        // Verification runs only after the parent constructor, since it calls the inherited
        // inferencer with env, session and inputName.
        super(encoders, preprocessingUtils, modelPath, inferencer);
        if (ProfileInferenceFeature.Options.VerifyMLModelInference.getValue()) {
            this.testFeatures = to2DFloatArray(testFeatures);
            this.testProbabilityPredictions = to2DFloatArray(testProbabilityPredictions);
            this.testPredictions = toIntArray(testPredictions);
            verifyModelInference();
        }
    }

    /**
     * Run classification inference using the class labels predicted by the model.
     */
    public Map<AnalysisMethod, Long> run(GraphMLFeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> methodsFeaturesProvider,
                                         DebugContext debug) throws Inferencer.InferenceException {
        // Methods and features are kept in two parallel lists so that prediction i belongs to
        // methodsIds.get(i); methods whose feature Optional is empty are skipped and get no entry
        // in the result.
        List<AnalysisMethod> methodsIds = new ArrayList<>();
        List<AnalysisMethodFeatures> methodsFeatures = new ArrayList<>();
        for (String methodId : methodsFeaturesProvider.getIdentifiers()) {
            GraphMLFeaturesContainer<AnalysisMethod, AnalysisMethodFeatures> methodContainer = methodsFeaturesProvider.getContainer(methodId);
            for (AnalysisMethod aMethod : methodContainer.keySet()) {
                Optional<AnalysisMethodFeatures> methodFeatures = methodContainer.get(aMethod);
                if (methodFeatures.isPresent()) {
                    methodsIds.add(aMethod);
                    methodsFeatures.add(methodFeatures.get());
                }
            }
        }
        // Each feature object is encoded with the shared encoders map into a List<Float>, which
        // toFloatArray unboxes into one input row.
        float[][] features = new float[methodsFeatures.size()][];
        for (int i = 0; i < methodsFeatures.size(); ++i) {
            features[i] = toFloatArray(methodsFeatures.get(i).toModel(encoders));
        }

        // Uses the label that the ONNX model itself outputs, with no threshold applied.
        long[] predictedClasses = runInference(features, debug);
        // The length check protects the index pairing below; a mismatch is reported as an
        // InferenceException instead of an index error or a silently partial map.
        if (!(predictedClasses.length == methodsIds.size())) {
            String msg = String.format(
                    "Invalid ONNX call count classification model inference: predictions length %d does not match methods count %d.",
                    predictedClasses.length, methodsIds.size()
            );
            throw new Inferencer.InferenceException(msg, new IllegalStateException(msg));
        }

        // If the same AnalysisMethod appears under more than one identifier, each put overwrites
        // the previous one, so the prediction for its last occurrence is kept.
        Map<AnalysisMethod, Long> output = new HashMap<>();
        for (int i = 0; i < methodsIds.size(); ++i) {
            output.put(methodsIds.get(i), predictedClasses[i]);
        }
        return output;
    }

    /**
     * Run classification inference using the threshold provided as input argument.
     */
    public Map<AnalysisMethod, Long> run(GraphMLFeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> methodsFeaturesProvider,
                                    DebugContext debug, float threshold) throws Inferencer.InferenceException {
        // Method and feature collection is the same as in the other run overload; only the
        // inference call differs.
        List<AnalysisMethod> methodsIds = new ArrayList<>();
        List<AnalysisMethodFeatures> methodsFeatures = new ArrayList<>();
        for (String methodId : methodsFeaturesProvider.getIdentifiers()) {
            GraphMLFeaturesContainer<AnalysisMethod, AnalysisMethodFeatures> methodContainer = methodsFeaturesProvider.getContainer(methodId);
            for (AnalysisMethod aMethod : methodContainer.keySet()) {
                Optional<AnalysisMethodFeatures> methodFeatures = methodContainer.get(aMethod);
                if (methodFeatures.isPresent()) {
                    methodsIds.add(aMethod);
                    methodsFeatures.add(methodFeatures.get());
                }
            }
        }
        float[][] features = new float[methodsFeatures.size()][];
        for (int i = 0; i < methodsFeatures.size(); ++i) {
            features[i] = toFloatArray(methodsFeatures.get(i).toModel(encoders));
        }

        // Classes are derived from the class-1 probability and the caller's threshold instead of
        // the label output by the model.
        long[] predictedClasses = runInference(features, threshold, debug);
        if (!(predictedClasses.length == methodsIds.size())) {
            String msg = String.format(
                    "Invalid ONNX call count classification model inference: predictions length %d does not match methods count %d.",
                    predictedClasses.length, methodsIds.size()
            );
            throw new Inferencer.InferenceException(msg, new IllegalStateException(msg));
        }

        Map<AnalysisMethod, Long> output = new HashMap<>();
        for (int i = 0; i < methodsIds.size(); ++i) {
            output.put(methodsIds.get(i), predictedClasses[i]);
        }
        return output;
    }

    private long[] runInference(float[][] features, DebugContext debug) throws Inferencer.InferenceException {
        // The try-with-resources stops the inference timer whether inference returns or throws.
        try (DebugCloseable inferenceTimer = profileInferenceModelTimer.start(debug)) {
            return inferencer.runInferenceClassification(env, session, inputName, features);
        }
    }

    private long[] runInference(float[][] features, float threshold, DebugContext debug) throws Inferencer.InferenceException {
        try (DebugCloseable inferenceTimer = profileInferenceModelTimer.start(debug)) {
            // The model is treated as binary, so each probability vector must have exactly two
            // entries.
            final int NUMBER_OF_CLASSES = 2;
            float[][] probabilities = inferencer.runInferenceClassificationLogits(env, session, inputName, features, NUMBER_OF_CLASSES);
            long[] classes = new long[probabilities.length];
            for (int i = 0; i < probabilities.length; i++) {
                float[] probs = probabilities[i];
                // A missing or wrongly sized vector is reported as an InferenceException, so
                // callers handle only one failure type.
                if (probs == null) {
                    String msg = String.format("Probability vector is null at index %d", i);
                    throw new Inferencer.InferenceException(msg, new NullPointerException(msg));
                }
                if (probs.length != NUMBER_OF_CLASSES) {
                    String msg = String.format(
                            "Probability vector length mismatch at index %d: expected %d but got %d",
                            i, NUMBER_OF_CLASSES, probs.length
                    );
                    throw new Inferencer.InferenceException(msg, new IllegalStateException(msg));
                }
                // probs[1] is the class-1 probability, and ties go to class 1. With threshold 0.5,
                // {0.3, 0.7} gives 1, {0.5, 0.5} gives 1 and {0.6, 0.4} gives 0.
                float positive = probs[1];
                classes[i] = (positive >= threshold) ? 1 : 0;
            }
            return classes;
        }
    }

    /**
     * Reads encoders.json through loadEncodersMap and locates model.onnx; the preprocessing
     * argument is passed as null, so encoded rows reach the classifier without a preprocessing
     * pipeline.
     */
    public static XGBoostClassificationInferencerModel load(Path modelArtifact, Inferencer inferencer) throws JsonParserException, IOException, Inferencer.InferenceException, UnsatisfiedLinkError {
        Path datasetConfigPath = loadResource(modelArtifact, ENCODERS_JSON);
        EconomicMap<String, List<String>> encoders = loadEncodersMap(datasetConfigPath);

        Path modelPath = loadResource(modelArtifact, MODEL_ONNX);
        List<List<Double>> testFeatures = null,
                           testProbaPredictions = null;
        List<Integer> testPredictions = null;
        if (ProfileInferenceFeature.Options.VerifyMLModelInference.getValue()) {
            // All three verification fields come from the same onnx_verify.json file.
            Path verifyPath = loadResource(modelArtifact, ONNX_VERIFY_JSON);
            testFeatures = loadLists(verifyPath, FIELD_TEST_FEATURES);
            testProbaPredictions = loadLists(verifyPath, FIELD_TEST_PROBA_PREDICTIONS);
            testPredictions = loadList(verifyPath, FIELD_TEST_PREDICTIONS);
        }
        return new XGBoostClassificationInferencerModel(encoders, null, modelPath, inferencer, testFeatures, testProbaPredictions, testPredictions);
    }

    private void verifyModelInference() throws Inferencer.InferenceException {
        // Both the label output and the probability output are computed on the same test rows, so
        // a model whose labels match but whose probabilities drift is still caught.
        long[] predictedClasses = inferencer.runInferenceClassification(env, session, inputName, testFeatures);
        final int NUMBER_OF_CLASSES = 2;
        float[][] predictedProbabilities = inferencer.runInferenceClassificationLogits(env, session, inputName, testFeatures, NUMBER_OF_CLASSES);
        // The loop runs over the predicted length and reads the expected array at the same index.
        // Any label mismatch calls VMError.shouldNotReachHere, which fails the build.
        for (int i = 0; i < predictedClasses.length; i++) {
            int expected = testPredictions[i];
            long actual = predictedClasses[i];
            if (expected != actual) {
                VMError.shouldNotReachHere(String.format(
                        "Class mismatch at index %d: expected %d, but got %d",
                        i, expected, actual
                ));
            }
        }
        // Absolute tolerance per probability. Expected 0.123450 against actual 0.123458 differs by
        // 8e-6 and passes; against 0.123470 it differs by 2e-5 and fails.
        double epsilon = 1e-5;
        for (int i = 0; i < predictedProbabilities.length; i++) {
            float[] expectedProbs = testProbabilityPredictions[i];
            float[] actualProbs = predictedProbabilities[i];
            // Vector lengths are compared first so the element loop cannot index past the expected
            // vector.
            if (expectedProbs.length != actualProbs.length) {
                VMError.shouldNotReachHere(String.format(
                        "Probability vector length mismatch at index %d",
                        i
                ));
            }
            for (int j = 0; j < actualProbs.length; j++) {
                float expected = expectedProbs[j];
                float actual = actualProbs[j];
                if (Math.abs(expected - actual) > epsilon) {
                    VMError.shouldNotReachHere(String.format(
                            "Probability mismatch at [%d][%d]: expected %.6f, but got %.6f",
                            i, j, expected, actual
                    ));
                }
            }
        }
        // Reached only when every label and probability matched.
        LogUtils.info("Model inference verification passed.");
    }

    private static float[] toFloatArray(List<Float> list) {
        float[] result = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * The column count comes from the first row, and each Double is narrowed to float. For [[1.0,
     * 2.0], [3.0, 4.0, 5.0]] the result is {{1, 2}, {3, 4}}: longer rows are cut to that width. A
     * row shorter than the first throws IndexOutOfBoundsException. An empty list gives a zero-row
     * array.
     */
    private static float[][] to2DFloatArray(List<List<Double>> list) {
        if (list.isEmpty()) {
            return new float[0][];
        }

        int rows = list.size();
        int cols = list.getFirst().size();
        float[][] array = new float[rows][cols];

        for (int i = 0; i < rows; i++) {
            List<Double> innerList = list.get(i);
            for (int j = 0; j < cols; j++) {
                array[i][j] = innerList.get(j).floatValue();
            }
        }
        return array;
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
