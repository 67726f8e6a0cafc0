// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import jdk.graal.compiler.graph.Node;

public interface GraphMLFeaturesLabeler<T, U> {

    default void label(String id, GraphMLFeaturesProducer<Node, ? extends GraphMLFeatures> producer) {
    }
}
