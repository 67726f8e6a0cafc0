// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import java.util.Optional;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;

public class GraphMLFeaturesContainer<T, U> {

    public Optional<? extends GraphMLFeatures> get(ControlSplitNode arg0) {
        return null;
    }

    public Optional<? extends GraphMLFeatures> get(MethodCallTargetNode arg0) {
        return null;
    }

    public Iterable<Node> keySet() {
        return null;
    }

    public Optional<GraphMLFeatures> get(Node arg0) {
        return null;
    }

    public Optional get(AnalysisMethod arg0) {
        return null;
    }

    public Optional<? extends GraphMLFeatures> get(IfNode arg0) {
        return null;
    }
}
