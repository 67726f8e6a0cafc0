// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

public class GraphMLFeaturesProvider<T, U> {

    public void clear() {
    }

    public Iterable<String> getIdentifiers() {
        return null;
    }

    public GraphMLFeaturesContainer<AnalysisMethod, ?> getContainer(String arg0) {
        return null;
    }

    public void putFeatures(String arg0, AnalysisField arg1, Object arg2) {
    }

    public void putFeatures(String arg0, AnalysisMethod arg1, Object arg2) {
    }

    public void cleanContainer(String arg0) {
    }
}
