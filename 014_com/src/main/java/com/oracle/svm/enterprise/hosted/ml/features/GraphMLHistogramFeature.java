/*
 * Holds per-class counts as a histogram feature and encodes them as a vector aligned to an
 * encoder's category list.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeature;

import java.util.List;

import jdk.graal.compiler.debug.GraalError;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * Class is used to store and encode a histogram feature value.
 */
public final class GraphMLHistogramFeature extends GraphMLFeature<EconomicMap<Class<?>, Integer>> {

    public GraphMLHistogramFeature(EconomicMap<Class<?>, Integer> histogram) {
        super(histogram);
    }

    /**
     * categories must be non-null; the vector grows by exactly categories.size() entries.
     */
    public void addToFeatureList(List<Float> features, List<String> categories) {
        GraalError.guarantee(categories != null, "Cannot retrieve the histogram feature value without a valid list of categories.");
        histogramEncode(this.value, features, categories);
    }

    /**
     * Re-keys the histogram by Class.toString(), then appends one count per category in list
     * order, with 0 where a category is absent. Classes missing from categories are dropped.
     * Example: IfNode counted 3, with categories for IfNode and one other class, gives 3, 0.
     */
    private static void histogramEncode(EconomicMap<Class<?>, Integer> histogram, List<Float> features, List<String> categories) {
        EconomicMap<String, Integer> featureValueRpl = EconomicMap.create(Equivalence.DEFAULT);
        histogram.getKeys().forEach(key -> featureValueRpl.put(key.toString(), histogram.get(key)));

        for (String code : categories) {
            if (featureValueRpl.containsKey(code)) {
                features.add((float) featureValueRpl.get(code));
            } else {
                features.add(0F);
            }
        }
    }
}
