/*
 * Records a field's declaring class, type and name as formatted strings in a map, while adding no
 * values to the model feature vector.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeature;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class is used to store and encode a featurized field signature.
 */
public class GraphMLFieldSignatureFeature extends GraphMLFeature<Map<String, String>> {

    private static final String KEY_DECLARING_CLASS = "DeclaringClass";
    private static final String KEY_TYPE = "Type";
    private static final String KEY_NAME = "Name";

    /**
     * Each entry comes from AnalysisField.format with a different pattern under the constants
     * above; the map starts empty, so it holds exactly these three keys.
     */
    protected GraphMLFieldSignatureFeature(AnalysisField value) {
        super(new HashMap<>());
        this.value.put(KEY_DECLARING_CLASS, value.format("%H"));
        this.value.put(KEY_TYPE, value.format("%T"));
        this.value.put(KEY_NAME, value.format("%n"));
    }

    protected void addToFeatureList(List<Float> features, List<String> categories) {
        // field signatures contribute no model values
    }
}
