/*
 * Exposes a map of type flows to their summaries as one model input.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeature;
import com.oracle.graal.pointsto.flow.TypeFlow;

import java.util.List;
import java.util.Map;

public class TypeFlowFeature extends GraphMLFeature<Map<TypeFlow<?>, TypeFlowInfo>> {

    protected TypeFlowFeature(Map<TypeFlow<?>, TypeFlowInfo> value) {
        super(value);
    }

    protected void addToFeatureList(List<Float> features, List<String> categories) {
        // Only the map's size is emitted, and categories is left untouched. For example, three
        // flows add 3.0f.
        features.add((float) value.size());
    }
}
