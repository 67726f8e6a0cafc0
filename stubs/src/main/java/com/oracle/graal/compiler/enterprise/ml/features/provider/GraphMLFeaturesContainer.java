// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

import java.util.Optional;
import java.util.Set;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/** The features of the elements of one graph (or one group of elements), by element. */
public class GraphMLFeaturesContainer<K, F> {
    private final EconomicMap<K, F> features = EconomicMap.create(Equivalence.IDENTITY);

    public void put(K key, F feature) {
        features.put(key, feature);
    }

    public Optional<F> get(K key) {
        return Optional.ofNullable(features.get(key));
    }

    public Set<K> keySet() {
        Set<K> keys = new java.util.LinkedHashSet<>();
        features.getKeys().forEach(keys::add);
        return keys;
    }

    public int size() {
        return features.size();
    }
}
