package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeature;

import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Class is used to store and encode a featurized invoke path feature.
 */
public final class GraphMLInvokePathFeature extends GraphMLFeature<List<ResolvedJavaMethod>> {

    public GraphMLInvokePathFeature(List<ResolvedJavaMethod> invokes) {
        super(invokes);
    }

    public void addToFeatureList(List<Float> features, List<String> categories) {
        // Only the number of invokes is encoded, as a single value.
        features.add((float) value.size());
    }
}
