// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

/** Hands out the features of the elements of a graph, by the graph's identifier. */
public interface GraphMLFeaturesProducer<K, F> {
    GraphMLFeaturesContainer<K, F> getContainer(String id);

    /** Whether features were put for the graph. */
    default boolean checkContainer(String id) {
        return getContainer(id).size() > 0;
    }
}
