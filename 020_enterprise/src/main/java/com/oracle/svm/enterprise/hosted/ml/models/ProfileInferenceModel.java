package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.models.AbstractProfileInferenceModel;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.TimerKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Base class for branch probability predictions using ML models for different IR objects.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public abstract class ProfileInferenceModel extends AbstractProfileInferenceModel {
    protected static final int SUCCESSOR_COUNT = 2; // number of successors of a binary control split

    private final Inferencer inferencer;
    private final Inferencer.Env environment;
    private final Inferencer.Session session;
    private final String inputName;

    protected static final TimerKey INFERENCE_TIMER = DebugContext.timer("ProfileInferenceModel").doc("Measure the time spent on ML model inference (using native ONNX calls).");

    /**
     * Constructor for a profile inference model that runs the ONNX model inference through native
     * calls. Prepares the environment and the session for the inference, this shall be done once
     * for the inference of any number of branch probabilities.
     * <p>
     * Instances are created by the {@code loadModel} static methods of the subclasses.
     *
     * @param datasetFeatures dataset features, order is important
     * @param preprocessor preprocessor used to preprocess input data
     * @param onnxFilePath path to the ONNX model file
     * @param inferencer inferencer running the native ONNX calls
     *
     * @throws Inferencer.InferenceException
     */
    public ProfileInferenceModel(EconomicMap<String, List<String>> datasetFeatures, com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeaturePreprocessor preprocessor, Path onnxFilePath,
                    Inferencer inferencer) throws Inferencer.InferenceException {
        super(datasetFeatures, preprocessor);
        this.inferencer = inferencer;
        this.environment = inferencer.getEnvironment();
        // The session depends on the environment obtained just before it. Both are created once
        // here and reused for every inference call until close.
        this.session = this.environment.getSession(onnxFilePath);
        // The input tensor name is read once from the session and passed to every branch-wise
        // inference call. The graph inference path does not use it.
        this.inputName = this.session.getInputName();
    }

    /**
     * Closes the preprocessor first, then the session, then the environment. If one close throws,
     * the ones after it are skipped.
     */
    public void close() throws Exception {
        this.preprocessor.close();
        this.session.close();
        this.environment.close();
    }

    /**
     * Infer probability of branching to true-successor for each feature vector.
     *
     * @param data inference input data - already parsed features that were used to train the model
     * @param debug DebugContext used for the inference timer
     *
     * @return inference result array; i-th element contains probability of control split at
     *         features[i] receiving true branch
     * @throws Inferencer.InferenceException
     */
    protected float[] inferProbabilities(final float[][] data, final DebugContext debug) throws Inferencer.InferenceException {
        // The timer covers only the native inference call, not feature extraction or
        // preprocessing. It is closed even when inference throws.
        try (DebugCloseable closeable = INFERENCE_TIMER.start(debug)) {
            return inferBranchProbabilities(data);
        }
    }

    private float[] inferBranchProbabilities(final float[][] features) throws Inferencer.InferenceException {
        // The model yields one row per input feature vector. Column 0 holds the true-successor
        // probability.
        final float[][] inferred = inferencer.runInference(this.environment, this.session, this.inputName, features);
        // A row count that differs from the input is caught only when assertions are enabled.
        // Otherwise a shorter result silently drops trailing nodes, and a longer one adds extra
        // values.
        assert inferred.length == features.length : "Fatal Error: can not infer the control split branches probabilities - invalid model inference.";
        final float[] result = new float[inferred.length];

        // For example, 3 feature vectors give inferred of shape [3][1] and a result of length 3.
        // Only column 0 of each row is kept.
        for (int i = 0; i < inferred.length; i++) {
            // we expect inferred to be of size inferred[i][0] * inferred[i][1] where inferred[i][1]
            // is 1
            result[i] = inferred[i][0];
        }
        return result;
    }

    /**
     * Infers the probabilities of control split successors for a graph structure. Each probability
     * represents the likelihood of transitioning to one of the control split successors.
     *
     * @param data the feature matrix for each successor
     * @param edgeMatrix edges between successors, represented as a two-dimensional array
     * @param edgeConnectedSplitIds array mapping each edge to its control split ID (-1 if the edge
     *            does not belong to a control split)
     * @param edgeSplitBranchOrdinals array specifying the branch ordinal associated with each edge
     *            (-1 if the edge does not belong to a control split)
     *
     * @return a float array of control split successor transition probabilities
     * @throws Inferencer.InferenceException
     */
    protected float[] inferGraphProbabilities(float[][] data, long[][] edgeMatrix, long[] edgeConnectedSplitIds, long[] edgeSplitBranchOrdinals, DebugContext debug)
                    throws Inferencer.InferenceException {
        try (DebugCloseable closeable = INFERENCE_TIMER.start(debug)) {
            return runGraphInference(data, edgeMatrix, edgeConnectedSplitIds, edgeSplitBranchOrdinals);
        }
    }

    /**
     * Gets the control split successor branch probabilities for a graph structure via ONNX model
     * inference. Each probability represents the likelihood of transitioning to one of the control
     * split successors.
     *
     * @param features the feature matrix for each successor
     * @param edges edges between successors, represented as a two-dimensional array
     * @param edgeConnectedSplitIds array mapping each edge to its control split ID (-1 if the edge
     *            does not belong to a control split)
     * @param edgeSplitBranchOrdinals array specifying the branch ordinal associated with each edge
     *            (-1 if the edge does not belong to a control split)
     * @return a float array of control split successor branch probabilities
     * @throws Inferencer.InferenceException
     */
    private float[] runGraphInference(float[][] features, long[][] edges, long[] edgeConnectedSplitIds, long[] edgeSplitBranchOrdinals) throws Inferencer.InferenceException {
        // The edge arrays must all have the same length: edges[0] and edges[1] hold source and
        // target indices, and the other two arrays carry one entry per edge.
        return inferencer.runInference(this.environment, this.session, features, edges, edgeConnectedSplitIds, edgeSplitBranchOrdinals);
    }

    /**
     * Resolves the path of a file in the model directory, error if the file is missing or cannot
     * be read.
     *
     * @param modelDir the model directory
     * @param filename the name of the file in the model directory
     * @return resolved path
     * @throws FileNotFoundException if the file does not exist in modelDir path
     * @throws IOException if the file cannot be read
     */
    protected static Path resolveExistingFile(Path modelDir, String filename) throws IOException {
        // The directory is turned into a string before being joined with the file name. A null
        // modelDir therefore becomes the literal text "null" instead of throwing.
        final Path filePath = Path.of(String.valueOf(modelDir), filename);
        // Existence is checked before readability so that a missing file reports
        // FileNotFoundException rather than the generic IOException.
        if (!Files.exists(filePath)) {
            throw new FileNotFoundException(String.format("Profile inference ML model configuration file %s not found. Check if the file is at the specified path.", filePath));
        }
        if (!Files.isReadable(filePath)) {
            throw new IOException(String.format("Profile inference ML model configuration file %s cannot be read. Check if you have read permissions for the file.", filePath));
        }
        return filePath;
    }
}
