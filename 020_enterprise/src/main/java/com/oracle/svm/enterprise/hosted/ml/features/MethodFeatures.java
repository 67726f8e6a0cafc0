/*
 * Wraps a method's node-type histogram as its single feature. The class reports no labels, returns
 * null from encodeFeatures and lists no ordered fields, while serializeFeatures passes the class
 * to serializeFields.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.AbstractFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.FeatureIndex;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.FeatureSerializer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import jdk.graal.compiler.graph.Node;

import org.graalvm.collections.EconomicMap;

/**
 * Implements features related to a {@link jdk.vm.ci.meta.ResolvedJavaMethod ResolvedJavaMethod}.
 */
public class MethodFeatures extends AbstractFeatures {

    @FeatureIndex(n = 1)
    private final HistogramFeature methodHistogram;

    public MethodFeatures(EconomicMap<Class<? extends Node>, Integer> methodHistogram) {
        this.methodHistogram = new HistogramFeature(methodHistogram);
    }

    @Override
    public boolean hasLabels() {
        return false;
    }

    @Override
    public List<Integer> encodeFeatures(EconomicMap<String, List<String>> categoryToBehavior) {
        // Returns null rather than an empty list, so a caller that encodes these features gets no
        // vector at all.
        return null;
    }

    @Override
    protected List<Field> getOrderedFields() {
        // Empty, so the ordered-field list contributes nothing for this class.
        return Collections.emptyList();
    }

    @Override
    public void serializeFeatures(FeatureSerializer serializer) {
        serializeFields(MethodFeatures.class, serializer);
    }

}
