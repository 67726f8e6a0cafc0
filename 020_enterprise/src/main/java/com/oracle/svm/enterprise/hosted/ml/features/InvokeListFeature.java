/*
 * Holds the resolved methods of invokes but exposes only how many there are when extracted. The
 * method identities are reachable only through the getter.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * List of {@link ResolvedJavaMethod resolved methods} of invokes, encoded as their count.
 */
public class InvokeListFeature implements Feature {
    private final List<ResolvedJavaMethod> invokes;

    public InvokeListFeature(List<ResolvedJavaMethod> aInvokes) {
        this.invokes = aInvokes;
    }

    public List<ResolvedJavaMethod> getInvokes() {
        return invokes;
    }

    @Override
    public void extract(List<Integer> destination, List<String> alphabet) {
        // Repeated methods are counted separately, and an empty list yields 0.
        destination.add(invokes.size());
    }
}
