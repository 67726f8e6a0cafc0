package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;

/**
 * The {@code CategoricalFeature} represents a categorical feature in the feature extraction pipeline.
 * This class is generified on return type of {@link #getValue()} method.
 * One-hot encoding is used for feature value encoding.
 */
public final class CategoricalFeature extends Feature<Class<? extends Node>> {
    /**
     * The node class is the category; it is matched against category strings through
     * Class.toString.
     */
    public CategoricalFeature(Class<? extends Node> type) {
        super(type);
    }

    public void encode(List<Float> featureVector, List<String> categories) {
        GraalError.guarantee(categories != null, "Cannot retrieve the categorical feature value without a valid list of categories.");
        // Writes exactly one slot per category, so the width is fixed by the list and not by the
        // value.
        encodeOneHot(value, featureVector, categories);
    }

    private static void encodeOneHot(Class<?> feature, List<Float> featureVector, List<String> categories) {
        for (String category : categories) {
            // An unmatched class yields all zeros; duplicate category strings each receive 1.
            if (category.equals(feature.toString())) {
                featureVector.add(1f);
            } else {
                featureVector.add(0f);
            }
        }
    }
}
