/*
 * One-hot encodes a single node class against a list of category names, matched by the class's
 * toString text.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;

import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;

/**
 * Categorical features that indicates the node type of a Graal IR node.
 */
public class NodeTypeFeature implements Feature {
    private final Class<? extends Node> nodeClass;

    public NodeTypeFeature(Class<? extends Node> nodeClass) {
        this.nodeClass = nodeClass;
    }

    public Class<? extends Node> getNodeClass() {
        return nodeClass;
    }

    @Override
    public void extract(List<Integer> destination, List<String> categories) {
        // The category list defines the one-hot positions, so extraction cannot proceed without
        // it.
        if (categories == null) {
            GraalError.shouldNotReachHere("Can not get categorical feature value without the list of its categories.");
        }
        fillCategories(nodeClass, destination, categories);
    }

    private static void fillCategories(Class<?> nodeClass, List<Integer> destination, List<String> categories) {
        // Appends one entry per category. With categories [A, B, C] and class B this adds 0, 1, 0.
        // A class matching no category adds all zeros, and a matching name listed twice gets 1
        // each time.
        for (final String g : categories) {
            if (g.equals(nodeClass.toString())) {
                destination.add(1);
            } else {
                destination.add(0);
            }
        }
    }
}
