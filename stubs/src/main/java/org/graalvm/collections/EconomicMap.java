// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

import java.util.function.BiFunction;

/** A map that keeps its insertion order and compares keys by an {@link Equivalence}. */
public interface EconomicMap<K, V> extends UnmodifiableEconomicMap<K, V> {
    V put(K key, V value);

    default void putAll(UnmodifiableEconomicMap<K, V> other) {
        UnmodifiableMapCursor<K, V> c = other.getEntries();
        while (c.advance()) {
            put(c.getKey(), c.getValue());
        }
    }

    default V putIfAbsent(K key, V value) {
        V old = get(key);
        if (old == null) {
            put(key, value);
        }
        return old;
    }

    void clear();

    V removeKey(K key);

    @Override
    MapCursor<K, V> getEntries();

    static <K, V> EconomicMap<K, V> create() {
        return create(Equivalence.DEFAULT);
    }

    static <K, V> EconomicMap<K, V> create(int initialCapacity) {
        // The capacity is ignored here; the real map uses it to presize.
        return create(Equivalence.DEFAULT);
    }

    static <K, V> EconomicMap<K, V> create(Equivalence strategy) {
        return new EconomicMapImpl<>(strategy);
    }

    static <K, V> EconomicMap<K, V> create(Equivalence strategy, int initialCapacity) {
        // The capacity is ignored here too.
        return create(strategy);
    }

    static <K, V> EconomicMap<K, V> create(UnmodifiableEconomicMap<K, V> other) {
        return create(Equivalence.DEFAULT, other);
    }

    static <K, V> EconomicMap<K, V> create(Equivalence strategy, UnmodifiableEconomicMap<K, V> other) {
        EconomicMap<K, V> map = create(strategy);
        map.putAll(other);
        return map;
    }

    @SuppressWarnings("unchecked")
    static <K, V> EconomicMap<K, V> emptyMap() {
        return (EconomicMap<K, V>) EconomicMapImpl.EMPTY;
    }
}
