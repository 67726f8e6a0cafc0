/*
 * Contract for features that take a per-bci probability label together with matching sample
 * counts.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import org.graalvm.collections.EconomicMap;

public interface LabelledFeature {
    void setLabel(EconomicMap<Integer, Double> label, EconomicMap<Integer, Long> countsByBci);
    long getLabelCount();
}
