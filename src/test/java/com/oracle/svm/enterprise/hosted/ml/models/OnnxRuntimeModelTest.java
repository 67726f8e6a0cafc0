/*
 * Checks inference and teardown for two kinds of model. One runs real ONNX Runtime sessions of a
 * negation model on a single environment, as preprocessor and as model, and expects one value per
 * input row. The other builds an XGBoost regression model on a mocked Inferencer and checks that
 * cleaning closes each session before its environment, the pipeline's pair before the model's.
 */
package com.oracle.svm.enterprise.hosted.ml.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Path;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.OnnxPreprocessor;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.OnnxPreprocessorTest;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.XGBoostInferencerPreprocessingPipeline;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

/** The model as the profile inference feature builds it: a session and a preprocessor on one environment. */
class OnnxRuntimeModelTest {

    @Test
    void infersColumnZeroOfEachRowAndCleansUp() throws Exception {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        OrtSession preprocessing = environment.createSession(OnnxPreprocessorTest.negationModel(), new OrtSession.SessionOptions());
        OrtSession session = environment.createSession(OnnxPreprocessorTest.negationModel(), new OrtSession.SessionOptions());
        OnnxRuntimeModel model = new OnnxRuntimeModel(EconomicMap.create(), new OnnxPreprocessor(environment, preprocessing), environment, session);

        // Rows {1, -2} and {0.5, 3} give -1 and -0.5: one value per row, the first column negated,
        // with the second column not reaching the result.
        assertArrayEquals(new float[]{-1f, -0.5f}, model.inferBranchProbabilities(new float[][]{{1f, -2f}, {0.5f, 3f}}));
        // Closes the sessions and the environment; the test fails if that throws.
        model.clean();
    }

    @Test
    void inferencerModelClosesEachSessionBeforeItsEnvironment() throws Exception {
        Inferencer inferencer = mock(Inferencer.class);
        Inferencer.Env pipelineEnv = mock(Inferencer.Env.class);
        Inferencer.Env modelEnv = mock(Inferencer.Env.class);
        Inferencer.Session pipelineSession = mock(Inferencer.Session.class);
        Inferencer.Session modelSession = mock(Inferencer.Session.class);
        // The first getEnvironment call returns pipelineEnv and any later call modelEnv; the
        // pipeline is constructed first, as an argument of the model's constructor.
        when(inferencer.getEnvironment()).thenReturn(pipelineEnv, modelEnv);
        when(pipelineEnv.getSession(any())).thenReturn(pipelineSession);
        when(modelEnv.getSession(any())).thenReturn(modelSession);
        Path model = Path.of("model.onnx");
        new XGBoostRegressionInferencerModel(EconomicMap.create(), new XGBoostInferencerPreprocessingPipeline(model, inferencer), model, inferencer).clean();

        // A single InOrder over all four mocks, so the pipeline's session and environment must
        // both close before the model's.
        InOrder order = inOrder(pipelineSession, pipelineEnv, modelSession, modelEnv);
        order.verify(pipelineSession).close();
        order.verify(pipelineEnv).close();
        order.verify(modelSession).close();
        order.verify(modelEnv).close();
    }
}
