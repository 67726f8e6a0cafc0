/*
 * Turns a map from type flows to their captured flow states into a single numeric feature: the
 * number of flows in the map, added as a float.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.FeatureGroup;
import com.oracle.graal.pointsto.flow.TypeFlow;

import java.util.List;
import java.util.Map;

public class MapSizeFeatures extends FeatureGroup<Map<TypeFlow<?>, FlowState>> {
    protected MapSizeFeatures(Map<TypeFlow<?>, FlowState> flowStateMap) {
        super(flowStateMap);
    }

    @Override
    protected void addFeatures(List<Float> features, List<String> featureNames) {
        features.add((float) data.size());
    }
}
