// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.models;

import java.util.List;

import org.graalvm.collections.EconomicMap;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeaturePreprocessor;

/** A model that infers branch probabilities from the preprocessed features of graph nodes. */
public class InferenceModel {
    protected final EconomicMap<String, List<String>> labelEncoding;
    protected final FeaturePreprocessor preprocessor;

    public InferenceModel(EconomicMap<String, List<String>> labelEncoding, FeaturePreprocessor preprocessor) {
        this.labelEncoding = labelEncoding;
        this.preprocessor = preprocessor;
    }
}
