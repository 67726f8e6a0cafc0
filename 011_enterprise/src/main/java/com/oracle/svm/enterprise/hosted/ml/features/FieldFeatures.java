/*
 * Stores a field's declaring class, type and name as formatted strings in a map. It adds no
 * numbers to the feature vector.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.Feature;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldFeatures extends Feature<Map<String, String>> {
    private static final String declaringClassKey = "DeclaringClass";
    private static final String typeKey = "Type";
    private static final String nameKey = "Name";

    protected FieldFeatures(AnalysisField field) {
        super(new HashMap<String, String>());
        // The format specifiers choose the declaring-class, type and name strings stored under the
        // matching keys.
        value.put(declaringClassKey, field.format("%H"));
        value.put(typeKey, field.format("%T"));
        value.put(nameKey, field.format("%n"));
    }

    protected void encode(List<Float> featureVector, List<String> categories) {
        // field features add nothing to the feature vector
    }
}
