/*
 * Runs node feature rows through an ONNX Runtime session to get preprocessed rows of the same
 * count. The environment and session stay open across calls until clean closes both. The session's
 * first input name is cached at construction and used as the key for every run.
 */
package com.oracle.svm.enterprise.hosted.ml.features.preprocessing;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeaturePreprocessor;

import java.util.Collections;

public class OnnxPreprocessor implements FeaturePreprocessor {

    private final OrtEnvironment environment;
    private final OrtSession session;
    private final String inputName;

    public OnnxPreprocessor(OrtEnvironment environment, OrtSession session) {
        this.environment = environment;
        this.session = session;
        this.inputName = session.getInputNames().iterator().next();
    }

    @Override
    public float[][] preprocess(float[][] nodeFeatures) throws OrtException {
        var input = OnnxTensor.createTensor(environment, nodeFeatures);
        var output = session.run(Collections.singletonMap(inputName, input));
        // Only the first output is read, cast to a 2-D float array, so the session must produce
        // that shape.
        var results = (float[][]) output.get(0).getValue();
        assert nodeFeatures.length == results.length : "Fatal Error: can not preprocess the ML profile inference features - invalid ONNX runtime lib.";
        output.close();
        input.close();
        return results;
    }

    @Override
    public void clean() throws OrtException {
        session.close();
        environment.close();
    }
}
