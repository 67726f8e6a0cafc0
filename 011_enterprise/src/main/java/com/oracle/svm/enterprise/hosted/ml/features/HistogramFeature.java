package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

import jdk.graal.compiler.debug.GraalError;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * The {@code HistogramFeature} represents a histogram, an {@link EconomicMap} of classes mapped to
 * the number of their occurrences. The categories (i. e. keys) of the histogram to extract numerical
 * information from are expected to be specified as part of feature encoding. This class is generified
 * on the return type of {@link #getValue()} method.
 */
public final class HistogramFeature extends Feature<EconomicMap<Class<?>, Integer>> {

    public HistogramFeature(EconomicMap<Class<?>, Integer> histogram) {
        super(histogram);
    }

    public void encode(List<Float> featureVector, List<String> categories) {
        GraalError.guarantee(categories != null, "Cannot retrieve the histogram feature value without a valid list of categories.");
        encodeHistogram(value, featureVector, categories);
    }

    private static void encodeHistogram(EconomicMap<Class<?>, Integer> histogram, List<Float> featureVector, List<String> categories) {
        EconomicMap<String, Integer> histogramCategoricalView = EconomicMap.create(Equivalence.DEFAULT);
        // Keys become Class.toString strings so they match categories such as "class a.B"; two
        // classes with the same string collapse into one entry.
        histogram.getKeys().forEach(k -> histogramCategoricalView.put(k.toString(), histogram.get(k)));

        // Output width equals the number of categories; histogram classes not listed are dropped.
        for (String category : categories) {
            if (histogramCategoricalView.containsKey(category)) {
                // Integer counts convert to float, so very large counts lose precision.
                featureVector.add((float) histogramCategoricalView.get(category));
            } else {
                // place feature value of zero if the category is not present in the histogram
                featureVector.add(0f);
            }
        }
    }
}
