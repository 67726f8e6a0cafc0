/*
 * Wraps an ONNX Runtime session as an inference model that turns a batch of feature rows into one
 * probability per row. The constructor looks up the session's input name once.
 * inferBranchProbabilities sends the whole batch as one 2-D tensor under that name and keeps
 * column 0 of the first output. clean releases the preprocessor, then the session, then the
 * environment, so the model cannot run afterwards.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeaturePreprocessor;
import com.oracle.graal.compiler.enterprise.ml.models.InferenceModel;

import java.util.Collections;
import java.util.List;

import org.graalvm.collections.EconomicMap;

public class OnnxRuntimeModel extends InferenceModel {

    private final OrtEnvironment environment;

    private final OrtSession session;

    private final String inputName;

    public OnnxRuntimeModel(EconomicMap<String, List<String>> labelEncoding, FeaturePreprocessor preprocessor,
                            OrtEnvironment environment, OrtSession session) {
        super(labelEncoding, preprocessor);
        this.environment = environment;
        this.session = session;
        // Only the first input name the session reports is used, and iterator().next() throws
        // NoSuchElementException if the session reports none.
        this.inputName = session.getInputNames().iterator().next();
    }

    protected float[] inferBranchProbabilities(float[][] features) throws OrtException {
        OnnxTensor tensor = OnnxTensor.createTensor(environment, features);
        OrtSession.Result result = session.run(Collections.singletonMap(inputName, tensor));
        // The first output is cast to float[][] with one row per feature row; for outputs
        // {{0.7,0.3},{0.2,0.8}} the loop below returns {0.7,0.2}.
        float[][] probabilities = (float[][]) result.get(0).getValue();
        assert probabilities.length == features.length :
                "Fatal Error: can not infer the control split branches probabilities - invalid ONNX runtime lib.";
        float[] predictions = new float[probabilities.length];
        for (int i = 0; i < probabilities.length; i++) {
            predictions[i] = probabilities[i][0];
        }
        result.close();
        tensor.close();
        return predictions;
    }

    public void clean() throws Exception {
        preprocessor.clean();
        // The session is closed before the environment it was created in.
        session.close();
        environment.close();
    }
}
