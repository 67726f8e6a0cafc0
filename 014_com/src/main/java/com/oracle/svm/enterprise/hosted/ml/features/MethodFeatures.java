package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.graalvm.collections.EconomicMap;

/**
 * Stores method features that are inherent to the method, nevertheless the compilation units being
 * compiled.
 */
public class MethodFeatures extends GraphMLFeatures {

    @GraphMLFeatureOrder(index = 1)
    private final GraphMLHistogramFeature methodHistogram;

    public MethodFeatures(EconomicMap<Class<?>, Integer> methodHistogram) {
        this.methodHistogram = new GraphMLHistogramFeature(methodHistogram);
    }

    public boolean labeled() {
        return false;
    }

    /*
     * Method features are not labeled and provide no model values on their own.
     */
    @Override
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        // Returns null, not an empty list, so callers must check for it before appending.
        return null;
    }

    public void toJson(GraphMLFeaturesSerializationWriterProvider provider) {
        toJsonUtil(MethodFeatures.class, provider);
    }

    protected List<Field> getSerializableNonFeatures() {
        // No fields outside the annotated features are serialized.
        return Collections.emptyList();
    }
}
