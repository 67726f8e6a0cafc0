/*
 * Wraps the backend, environment, session and input name inherited from InferencerModelBase in two
 * timed entry points for profile models. One sends a per-row feature matrix and keeps the first
 * output column of each row. The other passes block features, together with edge and split-index
 * arrays, to the graph variant of runInference. Each protected method starts inferenceTimer and
 * then calls its private counterpart, so only the time spent inside the backend is measured for
 * the given debug context.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeatureTransformer;
import com.oracle.graal.compiler.enterprise.ml.models.ProfileInferenceModel;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer.InferenceException;

import java.nio.file.Path;
import java.util.List;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.debug.DebugContext;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Common abstract superclass for all models based on inferencers.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public abstract class AbstractInferencerModel extends InferencerModelBase implements ProfileInferenceModel {

    public AbstractInferencerModel(EconomicMap<String, List<String>> encoders, FeatureTransformer transformer, Path path, Inferencer inferencer) throws InferenceException {
        super(encoders, transformer, path, inferencer);
    }

    /**
     * Infers probabilities of the control split nodes in each block of a graph.
     */
    protected float[] inferBranchProbabilitiesTimed(float[][] featuresVector, DebugContext debug) throws InferenceException {
        // The try-with-resources block ends the timer scope on both paths, including when the
        // backend throws an InferenceException.
        try (DebugCloseable ignored = inferenceTimer.start(debug)) {
            return inferBranchProbabilities(featuresVector);
        }
    }

    private float[] inferBranchProbabilities(float[][] featuresVector) throws InferenceException {
        float[][] inferenceResults = inferencer.runInference(environment, session, inputName, featuresVector);
        assert (inferenceResults.length == featuresVector.length) : "Fatal Error: can not infer the control split branches probabilities - invalid model inference.";
        float[] probabilities = new float[inferenceResults.length];
        // Only the first value of each result row is kept, so a row of [0.7, 0.3] yields 0.7. The
        // assertion above requires one output row per input feature row.
        for (int i = 0; i < inferenceResults.length; i++) {
            probabilities[i] = inferenceResults[i][0];
        }

        return probabilities;
    }

    /**
     * Infers the control split probabilities from the block features and the edges of a graph.
     */
    protected float[] inferProfilesTimed(float[][] blockFeatures, long[][] edgeIndex, long[] blockConditionalProbabilityIndices, long[] blockConditionalProbabilityFlowDirections, DebugContext debug)
            throws InferenceException {
        try (DebugCloseable ignored = inferenceTimer.start(debug)) {
            return inferProfiles(blockFeatures, edgeIndex, blockConditionalProbabilityIndices, blockConditionalProbabilityFlowDirections);
        }
    }

    private float[] inferProfiles(float[][] blockFeatures, long[][] edgeIndex, long[] blockConditionalProbabilityIndices, long[] blockConditionalProbabilityFlowDirections)
            throws InferenceException {
        // Unlike inferBranchProbabilities, the backend result is returned as it is, with no
        // reshaping or length check here.
        return inferencer.runInference(environment, session, blockFeatures, edgeIndex, blockConditionalProbabilityIndices, blockConditionalProbabilityFlowDirections);
    }
}
