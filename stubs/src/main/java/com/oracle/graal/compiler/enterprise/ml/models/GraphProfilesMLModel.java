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
    protected final EconomicMap<String, List<String>> encoders;
    protected final GraphMLFeaturesPreprocessing preprocessingUtils;

    public GraphProfilesMLModel(EconomicMap<String, List<String>> encoders, GraphMLFeaturesPreprocessing preprocessingUtils) {
        this.encoders = encoders;
        this.preprocessingUtils = preprocessingUtils;
    }

    /** Reads a JSON object from the file. */
    public static EconomicMap<String, Object> loadMap(Path path) throws java.io.IOException {
        try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(path)) {
            return jdk.graal.compiler.util.json.JsonParser.parseDict(reader);
        }
    }

    public void clean() throws Exception {
    }

    public ControlSplitProfilesMLModel.NodeProbabilities run(GraphMLFeaturesContainer<Node, GraphMLFeatures> featuresContainer, DebugContext debug) throws Exception {
        return null;
    }
}
