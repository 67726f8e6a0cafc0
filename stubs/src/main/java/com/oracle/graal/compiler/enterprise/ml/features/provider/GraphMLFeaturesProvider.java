// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

import org.graalvm.collections.EconomicMap;

/** Keeps the features of the elements of each graph, put by the extraction and read by the inference. */
public class GraphMLFeaturesProvider<K, F> implements GraphMLFeaturesConsumer<K, F>, GraphMLFeaturesProducer<K, F> {
    private final EconomicMap<String, GraphMLFeaturesContainer<K, F>> containers = EconomicMap.create();

    @Override
    public synchronized void putFeatures(String id, K key, F features) {
        GraphMLFeaturesContainer<K, F> container = containers.get(id);
        if (container == null) {
            container = new GraphMLFeaturesContainer<>();
            containers.put(id, container);
        }
        container.put(key, features);
    }

    /** The features of the graph; an empty container when none were put. */
    @Override
    public synchronized GraphMLFeaturesContainer<K, F> getContainer(String id) {
        GraphMLFeaturesContainer<K, F> container = containers.get(id);
        return container != null ? container : new GraphMLFeaturesContainer<>();
    }

    /** The identifiers of the graphs that have features, as a copy. */
    public synchronized Iterable<String> getIdentifiers() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        containers.getKeys().forEach(ids::add);
        return ids;
    }

    public synchronized void cleanContainer(String id) {
        containers.removeKey(id);
    }

    public synchronized void clear() {
        containers.clear();
    }
}
