/*
 * Runs feature preprocessing through an inference model. The constructor opens a session for the
 * model file at the given path, using the inferencer's environment, and records the session's
 * input name. preprocess feeds a batch of feature rows through that session. close releases the
 * session and then the environment, so it belongs after the last preprocess call.
 */
package com.oracle.svm.enterprise.hosted.ml.features.preprocessing;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.Preprocessor;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.nio.file.Path;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public class InferencePreprocessor extends Preprocessor {
    private final Inferencer inferencer;
    private final Inferencer.Env environment;
    private final Inferencer.Session session;
    private final String inputName;

    public InferencePreprocessor(Path path, Inferencer inferencer) throws Inferencer.InferenceException {
        this.inferencer = inferencer;
        this.environment = inferencer.getEnvironment();
        // The session is created from the environment, so both must stay open together until
        // close.
        this.session = environment.getSession(path);
        this.inputName = session.getInputName();
    }

    public float[][] preprocess(float[][] features) throws Inferencer.InferenceException {
        // Each row of features is one model input; the assertion below requires exactly one output
        // row per input row.
        float[][] output = inferencer.runInference(this.environment, this.session, this.inputName, features);
        assert features.length == output.length : "Fatal Error: can not preprocess the ML profile inference features - invalid ONNX runtime lib.";
        return output;
    }

    @Override
    public void close() throws Inferencer.InferenceException {
        // The session is closed before the environment it was obtained from.
        this.session.close();
        this.environment.close();
    }

    public static InferencePreprocessor create(Path path, Inferencer inferencer) throws Inferencer.InferenceException {
        return new InferencePreprocessor(path, inferencer);
    }
}
