/*
 * Holds a node class as a categorical feature and turns it into a one-hot vector with one entry
 * per encoder category.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeature;

import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;

/**
 * Class is used to store and encode a categorical feature value.
 */
public final class GraphMLCategoricalFeature extends GraphMLFeature<Class<? extends Node>> {

    public GraphMLCategoricalFeature(Class<? extends Node> category) {
        super(category);
    }

    /**
     * categories must be non-null; the vector grows by exactly categories.size() entries.
     */
    public void addToFeatureList(List<Float> features, List<String> categories) {
        GraalError.guarantee(categories != null, "Cannot retrieve the categorical feature value without a valid list of categories.");
        oneHotEncode(this.value, features, categories);
    }

    /**
     * Matches on Class.toString(), so categories need the form "class
     * jdk.graal.compiler.nodes.IfNode". For categories A, B, C and value B this appends 0, 1, 0; a
     * value absent from the list appends all zeros.
     */
    private static void oneHotEncode(Class<?> featureValue, List<Float> features, List<String> categories) {
        for (String code : categories) {
            if (code.equals(featureValue.toString())) {
                features.add(1F);
            } else {
                features.add(0F);
            }
        }
    }
}
