// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.preprocessing;

import jdk.graal.compiler.debug.DebugContext;

public class GraphMLFeaturesPreprocessing {

    public void clean() throws Exception {
    }

    public float[][] preprocess(float[][] arg0, DebugContext arg1) {
        return null;
    }
}
