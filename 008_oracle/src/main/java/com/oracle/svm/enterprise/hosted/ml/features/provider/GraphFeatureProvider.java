package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.compiler.enterprise.ml.features.GraphFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.AbstractFeatureProvider;

import jdk.graal.compiler.graph.Node;

/**
 * Graph ML feature provider for compiler graph nodes.
 */
public class GraphFeatureProvider extends AbstractFeatureProvider<Node, GraphFeatures> {
}
