package com.oracle.svm.enterprise.hosted.ml.features.preprocessing;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.nio.file.Path;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class XGBoostInferencerPreprocessingPipeline extends GraphMLFeaturesPreprocessing {
    /**
     * Runs the model at configPath over the features, so the output may differ in width from the
     * input while keeping the same number of rows.
     */
    private final Inferencer inferencer;
    /**
     * The environment and session are kept open and reused for every call to
     * {@link #preprocessImpl} until {@link #clean()} closes them.
     */
    private final Inferencer.Env env;
    private final Inferencer.Session session;
    private final String inputName;

    public XGBoostInferencerPreprocessingPipeline(Path configPath, Inferencer inferencer) throws Inferencer.InferenceException {
        this.inferencer = inferencer;
        this.env = inferencer.getEnvironment();
        // The session comes from the same environment it is later run with, and both are released
        // only by clean().
        this.session = env.getSession(configPath);
        this.inputName = session.getInputName();
    }

    public float[][] preprocessImpl(float[][] features) throws Inferencer.InferenceException {
        float[][] processed = inferencer.runInference(env, session, inputName, features);
        // The row count must match because callers keep using row i for the same input row.
        assert features.length == processed.length : "Fatal Error: can not preprocess the ML profile inference features - " +
                "invalid ONNX runtime lib.";
        return processed;
    }

    @Override
    public void clean() throws Inferencer.InferenceException {
        // Closes the session before the environment, which is the reverse of the order they were
        // opened in.
        session.close();
        env.close();
    }

    public static XGBoostInferencerPreprocessingPipeline load(Path path, Inferencer inferencer) throws Inferencer.InferenceException {
        return new XGBoostInferencerPreprocessingPipeline(path, inferencer);
    }
}
