// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import jdk.graal.compiler.graph.Node;

public class GraphMLFeaturesProducer<T, U> {

    public GraphMLFeaturesContainer<Node, ? extends GraphMLFeatures> getContainer(String arg0) {
        return null;
    }
}
