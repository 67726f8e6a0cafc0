// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.preprocessing;

public class GraphMLFeaturesPreprocessing {

    public void clean() throws Exception {
    }
}
