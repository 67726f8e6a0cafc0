package com.oracle.svm.enterprise.hosted.ml.inferencer;

import java.io.Serial;
import java.nio.file.Path;

/**
 * Interface to build clients that launch inferences on the ML models.
 */
public interface Inferencer {

    /**
     * Represents inference environment.
     */
    interface Env {

        /**
         * Returns an instance of the {@link Session} interface.
         *
         * @return inference session
         */
        Session getSession(Path path) throws InferenceException;

        /**
         * Closes the inference environment.
         */
        void close();
    }

    /**
     * Represents inference session.
     */
    interface Session {

        /**
         * Name of the model input that the session feeds features into. In the ONNX Runtime
         * example below, this is the first name of the session's inputs.
         */
        String getInputName();

        /**
         * Closes the inference session.
         */
        void close() throws InferenceException;
    }

    /**
     * Returns the inference environment.
     */
    Env getEnvironment();

    /**
     * The interface for launching inferences. The method is called to launch the inference.
     *
     * Example:
     *
     *  <code>
     *      OrtEnvironment env = OrtEnvironment.getEnvironment();
     *      OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
     *      OrtSession session = env.createSession(modelPath, sessionOptions);
     *      String inputName = session.getInputNames().iterator().next();
     *      float[][] flatInput = graph.getFeatures().getValue();
     *      int numRows = flatInput.length;
     *      int numCols = flatInput[0].length;
     *      float[][][] input = new float[1][numRows][numCols];
     *      input[0] = flatInput;
     *      OnnxTensor tensor = OnnxTensor.createTensor(env, input);
     *      OrtSession.Result output = session.run(Collections.singletonMap(inputName, tensor));
     *  </code>
     *
     *
     * @param env the inference environment
     * @param session the inference session
     * @param outputName the name of the output tensor
     * @param features the features for the ML input
     * @return the output for the inference
     */
    float[][] runInference(Env env, Session session, String outputName, float[][] features) throws InferenceException;

    /**
     * The interface for launching inferences. The method is called to launch the inference.
     *
     * @param env the inference environment
     * @param session the inference session
     * @param programFeatures the program features for the ML input
     * @param edgeIndices the tensor of the edge oriented structure of the graph
     * @param methodIDs the IDs of methods to which each program point belongs to
     * @param entries the edge indices of entries of program points
     * @return the output for the inference
     */
    float[] runInference(Env env, Session session, float[][] programFeatures, long[][] edgeIndices, long[] methodIDs, long[] entries) throws InferenceException;

    /**
     * Represents exception during the inference.
     */
    class InferenceException extends Exception {

        /**
         * Fixed at zero. Change it only if the serialized form must stop matching earlier
         * instances.
         */
        @Serial private static final long serialVersionUID = 0L;

        /**
         * Only a message-and-cause constructor exists, so every failure wraps an underlying
         * throwable, which may be null.
         */
        public InferenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
