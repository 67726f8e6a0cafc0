// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.models;

import java.util.List;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;

/** A model that infers the branch probabilities of the control splits of a graph from their features. */
public interface ControlSplitProfilesMLModel {
    NodeProbabilities run(GraphMLFeaturesContainer<Node, GraphMLFeatures> featuresContainer, DebugContext debug) throws Exception;

    /** The inferred probability of each node's true successor, by position. */
    record NodeProbabilities(List<? extends Node> nodes, float[] trueBranchProbabilities) {
    }
}
