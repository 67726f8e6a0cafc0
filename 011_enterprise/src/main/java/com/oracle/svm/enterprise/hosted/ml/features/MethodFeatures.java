/*
 * Holds a single histogram for a method as its only ordered feature. It returns no feature vector,
 * reports no labels and lists no fields for serialization.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.FeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.Features;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureSerializer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.graalvm.collections.EconomicMap;

public class MethodFeatures extends Features {
    @FeatureOrder(order = 1) private final HistogramFeature methodHistogram;

    public MethodFeatures(EconomicMap<Class<?>, Integer> methodHistogram) {
        this.methodHistogram = new HistogramFeature(methodHistogram);
    }

    @Override
    public List<Float> extractFeatures(EconomicMap<String, List<String>> categories) {
        // Returns null instead of a vector, so callers must not encode MethodFeatures directly.
        return null;
    }

    public boolean hasLabels() {
        return false;
    }

    public void serialize(FeatureSerializer serializer) {
        this.serializeFields(MethodFeatures.class, serializer);
    }

    protected List<Field> getSerializedFields() {
        return Collections.emptyList();
    }
}
