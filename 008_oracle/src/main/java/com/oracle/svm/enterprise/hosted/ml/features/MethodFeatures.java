/*
 * Wraps a method-wide histogram of node classes as its single ordered feature. It never reports
 * itself labeled, encode yields null rather than a vector, and getSerializedFields is empty, so
 * the histogram lives only in the wrapper.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.AbstractFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.OrderedFeature;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureEncoder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.graph.Node;

public class MethodFeatures extends AbstractFeatures {

    @OrderedFeature(order = 1)
    private final HistogramFeature methodHistogram;

    public MethodFeatures(EconomicMap<Class<? extends Node>, Integer> methodHistogram) {
        this.methodHistogram = new HistogramFeature(methodHistogram);
    }

    @Override
    public boolean isLabeled() {
        return false;
    }

    @Override
    public List<Integer> encode(EconomicMap<String, List<String>> histogramMap) {
        // Null, not an empty list: a caller appending this result must check for it first.
        return null;
    }

    @Override
    public void serialize(FeatureEncoder encoder) {
        serializeFields(MethodFeatures.class, encoder);
    }

    @Override
    protected List<Field> getSerializedFields() {
        return Collections.emptyList();
    }
}
