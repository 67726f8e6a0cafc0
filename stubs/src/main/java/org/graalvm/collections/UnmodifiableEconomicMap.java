// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

public interface UnmodifiableEconomicMap<K, V> {
    V get(K key);

    default V get(K key, V defaultValue) {
        V v = get(key);
        return v == null ? defaultValue : v;
    }

    boolean containsKey(K key);

    int size();

    boolean isEmpty();

    Iterable<V> getValues();

    Iterable<K> getKeys();

    UnmodifiableMapCursor<K, V> getEntries();
}
