// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.preprocessing;

/** Turns the raw feature rows of graph nodes into the rows a profile inference model reads. */
public interface FeaturePreprocessor {
    float[][] preprocess(float[][] nodeFeatures) throws Exception;

    /** Frees what the preprocessor holds. */
    void clean() throws Exception;
}
