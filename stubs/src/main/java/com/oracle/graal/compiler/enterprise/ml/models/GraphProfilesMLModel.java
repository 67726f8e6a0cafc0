// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.models;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.GraphMLFeaturesPreprocessing;
import java.util.List;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;

import java.nio.file.Path;
import org.graalvm.collections.EconomicMap;

public class GraphProfilesMLModel {
    public GraphProfilesMLModel(EconomicMap arg0, GraphMLFeaturesPreprocessing arg1) {
    }


    public static EconomicMap<String, ?> loadMap(Path arg0) {
        return null;
    }

    public void clean() throws Exception {
    }

    public ControlSplitProfilesMLModel.NodeProbabilities run(GraphMLFeaturesContainer<Node, GraphMLFeatures> featuresContainer, DebugContext debug) throws Exception {
        return null;
    }
}
