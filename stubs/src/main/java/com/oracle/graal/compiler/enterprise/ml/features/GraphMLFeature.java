// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features;

public class GraphMLFeature<T> {
    public GraphMLFeature(int arg0) {
    }

}
