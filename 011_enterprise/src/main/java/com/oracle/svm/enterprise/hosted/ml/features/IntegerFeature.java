package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

/**
 * The {@code IntegerFeature} represents integer feature in the feature extraction pipeline.
 * This class is generified on return type of {@link #getValue()} method.
 */
public final class IntegerFeature extends Feature<Integer> {
    /**
     * The int is boxed into value and widened to float when encoded.
     */
    public IntegerFeature(int feature) {
        super(feature);
    }

    /**
     * Always exactly one slot; ints above 2^24 lose precision as a float.
     */
    public void encode(List<Float> featureVector, List<String> categories) {
        featureVector.add(value.floatValue());
    }
}
