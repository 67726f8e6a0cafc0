// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** The map behind {@link EconomicMap} and {@link EconomicSet}: a LinkedHashMap of wrapped keys. */
class EconomicMapImpl<K, V> implements EconomicMap<K, V> {
    static final EconomicMap<Object, Object> EMPTY = new EconomicMapImpl<>(Equivalence.DEFAULT) {
        @Override
        public Object put(Object key, Object value) {
            throw new UnsupportedOperationException();
        }
    };

    private final Equivalence strategy;
    private final LinkedHashMap<Object, Map.Entry<K, V>> entries = new LinkedHashMap<>();

    EconomicMapImpl(Equivalence strategy) {
        this.strategy = strategy;
    }

    /** Key wrapper that compares by the strategy. */
    private final class Key {
        final Object key;

        Key(Object key) {
            this.key = key;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object o) {
            return o instanceof EconomicMapImpl<?, ?>.Key other && strategy.equals(key, other.key);
        }

        @Override
        public int hashCode() {
            return strategy.hashCode(key);
        }
    }

    private Object wrap(Object key) {
        if (key == null) {
            throw new UnsupportedOperationException("null not supported as key");
        }
        return strategy == Equivalence.DEFAULT ? key : new Key(key);
    }

    @Override
    public V get(K key) {
        Map.Entry<K, V> e = entries.get(wrap(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(K key) {
        return entries.containsKey(wrap(key));
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public Iterable<V> getValues() {
        // This is a copy made at the call, whereas the real map returns a live view that shows
        // later puts and removals.
        List<V> values = new ArrayList<>(entries.size());
        for (Map.Entry<K, V> e : entries.values()) {
            values.add(e.getValue());
        }
        return values;
    }

    @Override
    public Iterable<K> getKeys() {
        // This is also a copy, unlike the real map's live view.
        List<K> keys = new ArrayList<>(entries.size());
        for (Map.Entry<K, V> e : entries.values()) {
            keys.add(e.getKey());
        }
        return keys;
    }

    @Override
    public V put(K key, V value) {
        Map.Entry<K, V> old = entries.get(wrap(key));
        if (old != null) {
            return old.setValue(value);
        }
        entries.put(wrap(key), new java.util.AbstractMap.SimpleEntry<>(key, value));
        return null;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public V removeKey(K key) {
        Map.Entry<K, V> old = entries.remove(wrap(key));
        return old == null ? null : old.getValue();
    }

    @Override
    public MapCursor<K, V> getEntries() {
        Iterator<Map.Entry<K, V>> it = entries.values().iterator();
        return new MapCursor<>() {
            private Map.Entry<K, V> current;

            @Override
            public boolean advance() {
                current = it.hasNext() ? it.next() : null;
                return current != null;
            }

            @Override
            public K getKey() {
                return current.getKey();
            }

            @Override
            public V getValue() {
                return current.getValue();
            }

            @Override
            public void remove() {
                it.remove();
            }

            @Override
            public V setValue(V newValue) {
                return current.setValue(newValue);
            }
        };
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("map(size=").append(size()).append(", {");
        String sep = "";
        for (Map.Entry<K, V> e : entries.values()) {
            sb.append(sep).append('(').append(e.getKey()).append(',').append(e.getValue()).append(')');
            sep = ",";
        }
        return sb.append("})").toString();
    }
}
