// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

/** Takes the features that are extracted from the elements of a graph. */
public interface GraphMLFeaturesConsumer<K, F> {
    void putFeatures(String id, K key, F features);
}
