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

    /** The categories of each encoded feature, read from a JSON object of string arrays. */
    public static EconomicMap<String, List<String>> loadEncoders(Path path) throws java.io.IOException {
        EconomicMap<String, List<String>> encoders = EconomicMap.create();
        var cursor = loadMap(path).getEntries();
        while (cursor.advance()) {
            if (cursor.getValue() instanceof List<?> values) {
                encoders.put(cursor.getKey(), values.stream().map(String::valueOf).toList());
            }
        }
        return encoders;
    }

    /** The encoders of a model, from its encoders file. */
    public static EconomicMap<String, List<String>> loadEncodersMap(Path path) throws java.io.IOException {
        return loadEncoders(path);
    }

    /** The rows of numbers under the key of the JSON object in the file. */
    public static List<List<Double>> loadLists(Path path, String key) throws java.io.IOException {
        List<List<Double>> rows = new java.util.ArrayList<>();
        for (Object row : (List<?>) loadMap(path).get(key)) {
            rows.add(((List<?>) row).stream().map(v -> ((Number) v).doubleValue()).toList());
        }
        return rows;
    }

    /** The whole numbers under the key of the JSON object in the file. */
    public static List<Integer> loadList(Path path, String key) throws java.io.IOException {
        return ((List<?>) loadMap(path).get(key)).stream().map(v -> ((Number) v).intValue()).toList();
    }
}
