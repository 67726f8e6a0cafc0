package com.oracle.svm.enterprise.hosted.ml.inferencer;

import java.nio.file.Path;

/**
 * Model inference interface.
 */
public interface Inferencer {

    /**
     * The environment that allows creating and running sessions.
     */
    interface Env {
        /**
         * Returns a session for the model file at the given path; InferencerModelBase opens one
         * per model and keeps it until close.
         */
        Session getSession(Path path) throws InferenceException;
        /**
         * Declared without a checked exception, unlike Session.close, so callers need no handler
         * for it.
         */
        void close();
    }

    /**
     * The session for running the inference pipeline.
     */
    interface Session {
        /**
         * Name of the model's input, read once per session and passed back to the inference calls.
         */
        String getInputName();
        void close() throws InferenceException;
    }
    /**
     * Exception that can be thrown during the ML inference procedure.
     */
    class InferenceException extends Exception {
        /**
         * Fixed serial version, since the exception only carries a message and a cause.
         */
        private static final long serialVersionUID = 0L;

        /**
         * The cause is kept so the underlying failure stays visible in the stack trace.
         */
        public InferenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Creates a default inference environment.
     */
    Env getEnvironment();

    /**
     * Runs inference on a test matrix for the graph profile prediction.
     *
     * @param env the inference environment
     * @param session the inference session
     * @param inputName name of the input sample
     * @param input vector of input features in row major order
     * @return inference result
     */
    float[][] runInference(Env env, Session session, String inputName, float[][] input) throws InferenceException;

    /**
     * Runs inference on a test matrix for the control split probabilities prediction.
     *
     * @param env the inference environment
     * @param session the inference session
     * @param blockFeatures vector of input features in row major order
     * @param edgeIndex matrix of outflow and inflow nodes of each edge
     * @param blockConditionalProbabilityIndices vector of inflow nodes ids that follow a split
     * @param blockConditionalProbabilityFlowDirections vector of flow directions (true/false branches) that follow a split
     * @return inference result
     */
    float[] runInference(Env env, Session session, float[][] blockFeatures, long[][] edgeIndex,
                                long[] blockConditionalProbabilityIndices, long[] blockConditionalProbabilityFlowDirections) throws InferenceException;

    /**
     * Runs inference on a test matrix for the classification task.
     *
     * @param env the inference environment
     * @param session the inference session
     * @param inputName name of the input sample
     * @param input vector of input features in row major order
     * @return inference result
     */
    long[] runInferenceClassification(Env env, Session session, String inputName, float[][] input) throws InferenceException;

    /**
     * Runs inference on a test matrix for the classification task.
     *
     * @param env the inference environment
     * @param session the inference session
     * @param inputName name of the input sample
     * @param input vector of input features in row major order
     * @param numClasses number of classes
     * @return inference result
     */
    float[][] runInferenceClassificationProba(Env env, Session session, String inputName, float[][] input, int numClasses) throws InferenceException;
}
