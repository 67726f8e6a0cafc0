/*
 * Gives a feature set a way to take per-key label values with their counts, and to report the
 * total count.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import org.graalvm.collections.EconomicMap;

public interface Labeled {
    void setLabel(EconomicMap<Integer, Double> labelProbability, EconomicMap<Integer, Long> labelCount);
    long getLabelCount();
}
