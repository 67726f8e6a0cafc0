// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

public class GraphMLFeaturesProducer<T, U> {

    public Object getContainer(String arg0) {
        return null;
    }
}
