package com.oracle.svm.enterprise.hosted.ml.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.OnnxPreprocessor;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.OnnxPreprocessorTest;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

/** The model as the profile inference feature builds it: a session and a preprocessor on one environment. */
class OnnxRuntimeModelTest {

    @Test
    void infersColumnZeroOfEachRowAndCleansUp() throws Exception {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        // Two sessions over the same negation model, both on the one environment the model is
        // given.
        OrtSession preprocessing = environment.createSession(OnnxPreprocessorTest.negationModel(), new OrtSession.SessionOptions());
        OrtSession session = environment.createSession(OnnxPreprocessorTest.negationModel(), new OrtSession.SessionOptions());
        OnnxRuntimeModel model = new OnnxRuntimeModel(EconomicMap.create(), new OnnxPreprocessor(environment, preprocessing), environment, session);

        // Expected values are column zero of the rows negated once: 1 gives -1, 0.5 gives -0.5.
        assertArrayEquals(new float[]{-1f, -0.5f}, model.inferBranchProbabilities(new float[][]{{1f, -2f}, {0.5f, 3f}}));
        model.clean();
    }
}
