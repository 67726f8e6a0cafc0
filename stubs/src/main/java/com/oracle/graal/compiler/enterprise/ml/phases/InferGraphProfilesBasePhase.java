// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import jdk.graal.compiler.graph.Node;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class InferGraphProfilesBasePhase<T, U> {
    public InferGraphProfilesBasePhase() {
    }

    public InferGraphProfilesBasePhase(GraphMLFeaturesProducer arg0, Object arg1) {
    }


    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}
