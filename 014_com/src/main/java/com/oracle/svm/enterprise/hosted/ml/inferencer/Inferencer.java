package com.oracle.svm.enterprise.hosted.ml.inferencer;

import java.nio.file.Path;

/**
 * Abstraction over the native model runtime. An Env hands out Sessions, one per model file, and
 * every inference call needs both of them.
 */
public interface Inferencer {
    Env getEnvironment();

    float[][] runInference(Env env,
            Session session,
            String input,
            float[][] inputDataArray) throws
            InferenceException;

    /**
     * Graph variant. edgeIndex[0] holds the source row and edgeIndex[1] the target row of each
     * edge, and isControlSplit and branchOrder hold one entry per edge.
     */
    float[] runInference(Env env,
            Session session,
            float[][] inputDataArray,
            long[][] edgeIndex,
            long[] isControlSplit,
            long[] branchOrder) throws
            InferenceException;

    /**
     * Runs the classification inference and returns the predicted class ids for each input row.
     */
    long[] runInferenceClassification(Env env,
            Session session,
            String input,
            float[][] inputDataArray) throws
            InferenceException;

    /**
     * Runs the classification model and returns the raw per-class scores (logits) for each input
     * row. Each logit vector has length {@code numClasses}.
     */
    float[][] runInferenceClassificationLogits(Env env,
            Session session,
            String input,
            float[][] inputDataArray,
            int numClasses) throws
            InferenceException;

    interface Env {
        /**
         * Opens the model file at the given path. Failures are reported as InferenceException, not
         * as an unchecked error.
         */
        Session getSession(Path profileInferenceModelPath) throws InferenceException;

        void close();
    }

    interface Session {
        String getInputName();

        void close() throws InferenceException;
    }

    /**
     * Callers catch this checked exception to tell model or runtime failures apart from other
     * errors.
     */
    class InferenceException extends Exception {
        private static final long serialVersionUID = 0L;

        public InferenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
