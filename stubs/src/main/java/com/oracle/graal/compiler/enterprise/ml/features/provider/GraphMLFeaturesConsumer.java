// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

import jdk.graal.compiler.nodes.ControlSplitNode;

public class GraphMLFeaturesConsumer<T, U> {

    public void putFeatures(String arg0, ControlSplitNode arg1, Object arg2) {
    }
}
