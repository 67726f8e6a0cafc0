package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeature;

import java.util.List;

/**
 * Class is used to store and encode a number feature value.
 */
public final class GraphMLNumberFeature extends GraphMLFeature<Integer> {

    public GraphMLNumberFeature(int value) {
        super(value);
    }

    public void addToFeatureList(List<Float> features, List<String> categories) {
        // Widened to a float, so very large counts can lose precision.
        features.add(value.floatValue());
    }
}
