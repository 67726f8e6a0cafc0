/*
 * Adds two inference entry points on top of the inferencer, environment, session and input name
 * set up by GraphProfilesInferencerModel. The row-wise entry sends a feature matrix to the model
 * and keeps the first output value of each row. The graph entry passes node features together with
 * edge arrays straight to the inferencer's graph overload. Both wrap the call in the inherited
 * inference timer for the given debug context, and subclasses decide which entry to use.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import com.oracle.graal.compiler.enterprise.ml.models.ControlSplitProfilesMLModel;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.nio.file.Path;
import java.util.List;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.debug.DebugContext;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Control split model implementation for regression task using the {@link Inferencer}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public abstract class ControlSplitRegressionInferencerModel extends GraphProfilesInferencerModel implements ControlSplitProfilesMLModel {

    public ControlSplitRegressionInferencerModel(EconomicMap<String, List<String>> encoders,
                    GraphMLFeaturesPreprocessing preprocessingUtils,
                    Path modelPath,
                    Inferencer inferencer) throws Inferencer.InferenceException {
        super(encoders, preprocessingUtils, modelPath, inferencer);
    }

    /**
     * Measures the whole model call with the inherited timer; the result holds one value per input
     * row.
     */
    protected float[] infer(float[][] featuresArr, DebugContext debug) throws Inferencer.InferenceException {
        try (DebugCloseable inferenceTimer = profileInferenceModelTimer.start(debug)) {
            return inferUtil(featuresArr);
        }
    }

    private float[] inferUtil(float[][] featuresArr) throws Inferencer.InferenceException {
        final float[][] outputProbabilities = inferencer.runInference(env, session, inputName, featuresArr);
        // Output must hold one row per input row; this is checked only when assertions are
        // enabled.
        assert outputProbabilities.length == featuresArr.length : "Fatal Error: can not infer the control split branches probabilities - invalid model inference.";

        /* Take the first output value of each row. */
        final float[] outputImpl = new float[outputProbabilities.length];
        for (int i = 0; i < outputProbabilities.length; i++) {
            // Example: an output row {0.8, 0.2} yields 0.8; an empty output row would throw an
            // index exception here.
            outputImpl[i] = outputProbabilities[i][0];
        }
        return outputImpl;
    }

    /**
     * Graph variant: timed in the same way, but the result length depends on how many edges are
     * marked as control splits, not on the row count.
     */
    protected float[] infer(float[][] featuresArr, long[][] edgeIndex, long[] isControlSplit, long[] branchesOrder, DebugContext debug) throws Inferencer.InferenceException {
        try (DebugCloseable inferenceTimer = profileInferenceModelTimer.start(debug)) {
            return inferUtil(featuresArr, edgeIndex, isControlSplit, branchesOrder);
        }
    }

    private float[] inferUtil(float[][] featuresArr, long[][] edgeIndex, long[] isControlSplit, long[] branchesOrder) throws Inferencer.InferenceException {
        // The returned length is not checked here; the caller compares it with its list of
        // evaluated nodes.
        return inferencer.runInference(env, session, featuresArr, edgeIndex, isControlSplit, branchesOrder);
    }
}
