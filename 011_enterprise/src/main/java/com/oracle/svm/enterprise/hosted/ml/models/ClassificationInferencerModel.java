/*
 * Predicts one class per analysis method with a classification model loaded from a directory that
 * holds encoders, a model file and optional verification data. load reads these files and hands
 * them to the constructor. The constructor opens the session through InferencerModelBase and, when
 * VerifyMLModelInference is on, converts the reference lists to arrays and runs
 * verifyAgainstReference before the model is returned. predict gathers features from every group
 * of a GroupedFeatureProvider, makes one batched classification call and maps each method to its
 * class by position.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeatureTransformer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GroupedFeatureProvider;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer.InferenceException;
import com.oracle.svm.util.LogUtils;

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

public class ClassificationInferencerModel extends InferencerModelBase {

    /*
     * fields used for verification of ML model behaviour
     */
    private float[][] verifyFeatures;
    /**
     * These reference arrays are filled only in the constructor, and only when verification is
     * enabled; otherwise they stay null.
     */
    private float[][] verifyProbabilities;
    private int[] verifyClasses;

    /*
     * names used for serialization and deserialization of ML models
     */
    private static final String ENCODERS_FILE = "encoders.json";
    /**
     * load resolves these names inside the model directory; a missing file fails before any
     * session is opened.
     */
    private static final String MODEL_FILE = "model.onnx";
    private static final String VERIFY_FILE = "onnx_verify.json";
    /**
     * Keys of the arrays read from the verification file: feature rows, per-row probability
     * vectors and expected class labels.
     */
    private static final String TEST_FEATURES_KEY = "test_features";
    private static final String TEST_PROBA_KEY = "test_proba_predictions";
    private static final String TEST_PREDICTIONS_KEY = "test_predictions";

    /**
     * The transformer argument goes to the superclass unchanged, and load passes null for it.
     * Verification runs during construction, so a mismatch fails through VMError before a caller
     * receives the model.
     */
    public ClassificationInferencerModel(EconomicMap<String, List<String>> configuration,
                                         FeatureTransformer unused, Path model, Inferencer inferencer,
                                         List<List<Double>> testFeatures, List<List<Double>> testProba, List<Integer> testClasses) throws InferenceException {
        super(configuration, unused, model, inferencer);
        if (ProfileInferenceFeature.Options.VerifyMLModelInference.getValue()) {
            this.verifyFeatures = toFloatMatrix(testFeatures);
            this.verifyProbabilities = toFloatMatrix(testProba);
            this.verifyClasses = toIntVector(testClasses);
            verifyAgainstReference();
        }
    }

    /**
     * For each method for which features were extracted, run the classification model and report the predicted class.
     */
    public Map<AnalysisMethod, Long> predict(GroupedFeatureProvider<AnalysisMethod, AnalysisMethodFeatures> provider, DebugContext debug) throws InferenceException {

        // Both lists grow together, so index i in them and in the feature matrix always refers to
        // the same method. Methods whose features are absent are skipped and get no entry in the
        // result.
        List<AnalysisMethod> methodsList = new ArrayList<>();
        List<AnalysisMethodFeatures> featuresList = new ArrayList<>();

        for (String key: provider.groupNames()){
            FeatureProvider<AnalysisMethod, AnalysisMethodFeatures> group = provider.getGroup(key);
            for(AnalysisMethod methodToPredict :  group.keys()) {
                Optional<AnalysisMethodFeatures>  f = group.getFeatures(methodToPredict);
                if (f.isPresent()){
                    methodsList.add(methodToPredict);
                    featuresList.add(f.get());
                }
            }
        }

        // Each row is the encoded feature vector of one method; no row width is fixed here.
        float[][] featuresBuffer = new float[featuresList.size()][];
        for (int i = 0; i < featuresList.size(); i++) {
            featuresBuffer[i] = toFloatVector(featuresList.get(i).toFeatureVector(encoders));
        }

        long[] classes = runClassification(featuresBuffer, debug);

        // The mapping below pairs methods and classes by position, so any difference in count
        // fails with an InferenceException instead of producing a partial map.
        if (classes.length != methodsList.size()) {
            throw new InferenceException("Invalid ONNX call count classification model inference.", new IndexOutOfBoundsException());
        }
        // A method listed in more than one group is put twice, and the later class replaces the
        // earlier one.
        Map<AnalysisMethod, Long> result = new HashMap<>();
        for (int i = 0; i < methodsList.size(); i++) {
            result.put(methodsList.get(i), classes[i]);
        }

        return result;
    }

    private long[] runClassification(float[][] featuresVector, DebugContext debug) throws InferenceException {
        try (DebugCloseable ignored = inferenceTimer.start(debug)) {
            return inferencer.runInferenceClassification(environment, session, inputName, featuresVector);
        }
    }

    /**
     * Loads the encoders and the model from the given directory and, if model verification is enabled, the reference
     * data used to verify the model inference.
     */
    public static ClassificationInferencerModel load(Path modelDir, Inferencer inferencer) throws JsonParserException, IOException, InferenceException, UnsatisfiedLinkError {
        // Files are resolved in a fixed order: encoders first, then the model, then the
        // verification file if enabled.
        EconomicMap<String, List<String>> configuration = readEncoders(resolveRequiredFile(modelDir, ENCODERS_FILE));
        Path model = resolveRequiredFile(modelDir, MODEL_FILE);

        /*
         * Read verification data if mode of automatic model verification is enabled
         */
        List<List<Double>> testFeatures = null;
        List<List<Double>> testProba = null;
        List<Integer> testClasses = null;
        // Without verification the three lists stay null; the constructor never reads them because
        // it checks the same option.
        if (ProfileInferenceFeature.Options.VerifyMLModelInference.getValue()) {
            Path verify = resolveRequiredFile(modelDir, VERIFY_FILE);
            testFeatures = readDoubleMatrix(verify, TEST_FEATURES_KEY);
            testProba = readDoubleMatrix(verify, TEST_PROBA_KEY);
            testClasses = readIntegerList(verify, TEST_PREDICTIONS_KEY);
        }

        // we don't use the transformer component for classification models
        FeatureTransformer unused = null;

        return new ClassificationInferencerModel(configuration, unused, model, inferencer, testFeatures, testProba, testClasses);
    }

    private void verifyAgainstReference() throws InferenceException {
        // Both calls use the same reference features; the probability call requests 2 classes per
        // row.
        long[] predictedClass = inferencer.runInferenceClassification(environment, session, inputName, verifyFeatures);
        float[][] predictedProbabilities = inferencer.runInferenceClassificationProba(environment, session, inputName, verifyFeatures, 2);

        // Classes must match exactly, and the first mismatch stops verification with a message
        // naming its index and both values.
        for (int i = 0; i < predictedClass.length; i++) {
            int expectedClass = verifyClasses[i];
            long actualClasses = predictedClass[i];

            if (expectedClass != actualClasses) {
                VMError.shouldNotReachHere(String.format("Class mismatch at index %d: expected %d, but got %d", i, expectedClass, actualClasses));
            }
        }

        // The check is absolute and per element. For example, 0.250000 against 0.250008 differs by
        // 8e-6 and passes, while 0.25 against 0.2501 differs by 1e-4 and fails.
        double tolerance = 1e-5;
        for (int i = 0; i < predictedProbabilities.length; i++) {
            float[] expectedProbability = verifyProbabilities[i];
            float[] actualProbability = predictedProbabilities[i];

            // A row whose length differs from the reference fails before its elements are
            // compared.
            if (expectedProbability.length != actualProbability.length) {
                VMError.shouldNotReachHere(String.format("Probability vector length mismatch at index %d", i));
            }

            for (int j = 0; j < actualProbability.length; j++) {
                float expected = expectedProbability[j];
                float actual = actualProbability[j];

                if (Math.abs(expected - actual) > tolerance) {
                    VMError.shouldNotReachHere(String.format("Probability mismatch at [%d][%d]: expected %.6f, but got %.6f", i, j, expected, actual));
                }
            }
        }

        // This is reached only when every compared class and probability matched.
        LogUtils.info("Model inference verification passed.");
    }

    /**
     * Each element is unboxed, so a null element throws a NullPointerException.
     */
    private static float[] toFloatVector(List<Float> input) {
        float[] result = new float[input.size()];
        for (int i = 0; i < input.size(); i++) {
            result[i] = input.get(i);
        }
        return result;
    }

    /**
     * The column count is taken from the first row. For input rows [1,2] and [3,4,5] the result is
     * 2x2 and the 5 is dropped, while a shorter later row throws. An empty list returns a zero-row
     * matrix before getFirst can fail.
     */
    private static float[][] toFloatMatrix(List<List<Double>> input) {
        if (input.isEmpty()) {
            return new float[0][];
        }

        int rows = input.size();
        int cols = input.getFirst().size();
        float[][] result = new float[rows][cols];

        for (int i = 0; i < rows; i++) {
            List<Double> row = input.get(i);
            for (int j = 0; j < cols; j++) {
                result[i][j] = row.get(j).floatValue();
            }
        }

        return result;
    }

    /**
     * Each Integer is unboxed in order, so a null element throws a NullPointerException.
     */
    private static int[] toIntVector(List<Integer> input) {
        int[] result = new int[input.size()];
        for (int i = 0; i < input.size(); i++) {
            result[i] = input.get(i);
        }
        return result;
    }
}
