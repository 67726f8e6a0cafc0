package com.oracle.svm.enterprise.hosted.onnx;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;

import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link Inferencer} on ONNX Runtime. ProfileInferenceFeature loads it from the module jar in
 * its own module layer and creates it through the no-argument constructor.
 */
public class ONNXInferencer implements Inferencer {

    /** The ONNX Runtime environment, which opens one session a model file. */
    static final class ONNXEnv implements Env {
        final OrtEnvironment environment;

        ONNXEnv(OrtEnvironment environment) {
            this.environment = environment;
        }

        @Override
        public Session getSession(Path profileInferenceModelPath) throws InferenceException {
            try {
                // Each session gets fresh default SessionOptions.
                return new ONNXSession(environment.createSession(profileInferenceModelPath.toString(), new OrtSession.SessionOptions()));
            } catch (OrtException e) {
                throw new InferenceException("Cannot open the ONNX model " + profileInferenceModelPath, e);
            }
        }

        @Override
        public void close() {
            environment.close();
        }
    }

    static final class ONNXSession implements Session {
        final OrtSession session;

        ONNXSession(OrtSession session) {
            this.session = session;
        }

        /** The model's first input. */
        @Override
        public String getInputName() {
            // The model must declare at least one input, or next() throws NoSuchElementException.
            return session.getInputNames().iterator().next();
        }

        @Override
        public void close() throws InferenceException {
            try {
                session.close();
            } catch (OrtException e) {
                throw new InferenceException("Cannot close the ONNX session.", e);
            }
        }
    }

    /** Reads what the inference needs from the outputs of one run. */
    private interface Outputs<T> {
        T read(OrtSession.Result result) throws OrtException;
    }

    @Override
    public Env getEnvironment() {
        return new ONNXEnv(OrtEnvironment.getEnvironment());
    }

    @Override
    public float[][] runInference(Env env, Session session, String input, float[][] inputDataArray) throws InferenceException {
        // The first output is read as a 2D float array; the cast fails if the model's output has
        // another shape or type.
        return run(env, session, Map.of(input, inputDataArray), result -> (float[][]) result.get(0).getValue());
    }

    /** The four arrays are the model's inputs in the order it declares them. */
    @Override
    public float[] runInference(Env env, Session session, float[][] inputDataArray, long[][] edgeIndex, long[] isControlSplit, long[] branchOrder) throws InferenceException {
        // Insertion order keeps each array paired with the input name it was given.
        Map<String, Object> inputs = new LinkedHashMap<>();
        // Arrays are matched to input names by position. A model with fewer than four inputs makes
        // next() throw; extra inputs stay unset.
        Iterator<String> names = ((ONNXSession) session).session.getInputNames().iterator();
        for (Object data : new Object[]{inputDataArray, edgeIndex, isControlSplit, branchOrder}) {
            inputs.put(names.next(), data);
        }
        return run(env, session, inputs, result -> floats(result.get(0)));
    }

    /** A classifier's first output is the class of each row. */
    @Override
    public long[] runInferenceClassification(Env env, Session session, String input, float[][] inputDataArray) throws InferenceException {
        return run(env, session, Map.of(input, inputDataArray), result -> {
            LongBuffer buffer = ((OnnxTensor) result.get(0)).getLongBuffer();
            // remaining() sizes the array to exactly the tensor's elements.
            long[] classes = new long[buffer.remaining()];
            buffer.get(classes);
            return classes;
        });
    }

    /** A classifier's second output holds the scores of each row, numClasses of them. */
    @Override
    public float[][] runInferenceClassificationLogits(Env env, Session session, String input, float[][] inputDataArray, int numClasses) throws InferenceException {
        return run(env, session, Map.of(input, inputDataArray), result -> {
            float[] scores = floats(result.get(1));
            // The flat scores are split into rows of numClasses: 12 scores with 3 classes give 4
            // rows. Integer division drops any leftover scores; numClasses 0 throws
            // ArithmeticException.
            float[][] rows = new float[scores.length / numClasses][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = Arrays.copyOfRange(scores, i * numClasses, (i + 1) * numClasses);
            }
            return rows;
        });
    }

    private static float[] floats(OnnxValue value) {
        FloatBuffer buffer = ((OnnxTensor) value).getFloatBuffer();
        float[] values = new float[buffer.remaining()];
        buffer.get(values);
        return values;
    }

    /** Runs the session on the inputs, by name, and reads its outputs; the tensors are closed after. */
    private static <T> T run(Env env, Session session, Map<String, Object> inputs, Outputs<T> outputs) throws InferenceException {
        // Tensors are collected as they are made, so finally also closes the earlier ones when a
        // later createTensor fails.
        Map<String, OnnxTensor> tensors = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Object> input : inputs.entrySet()) {
                // env and session must be the ONNX implementations from this class, or the casts
                // throw ClassCastException.
                tensors.put(input.getKey(), OnnxTensor.createTensor(((ONNXEnv) env).environment, input.getValue()));
            }
            // The result is closed right after reading, so outputs.read copies what it returns
            // into plain arrays.
            try (OrtSession.Result result = ((ONNXSession) session).session.run(tensors)) {
                return outputs.read(result);
            }
        } catch (OrtException e) {
            throw new InferenceException("ONNX model inference failed.", e);
        } finally {
            // Runs on success and on failure alike.
            tensors.values().forEach(OnnxTensor::close);
        }
    }
}
