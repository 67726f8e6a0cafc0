package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * The {@code InvokesFeature} represents the list of methods invoked in the source entity.
 * It is encoded as the number of the corresponding {@link ResolvedJavaMethod}s.
 * This class is generified on return type of {@link #getValue()} method.
 */
public final class InvokesFeature extends Feature<List<ResolvedJavaMethod>> {

    public InvokesFeature(List<ResolvedJavaMethod> invokes) {
        super(invokes);
    }

    /**
     * A null list throws here; three methods encode as 3.0.
     */
    public void encode(List<Float> featureVector, List<String> categories) {
        featureVector.add((float) value.size());
    }
}
