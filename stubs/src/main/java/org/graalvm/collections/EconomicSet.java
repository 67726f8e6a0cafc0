// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A set that keeps its insertion order and compares elements by an {@link Equivalence}. */
public final class EconomicSet<E> implements Iterable<E> {
    private final EconomicMap<E, E> map;

    private EconomicSet(Equivalence strategy) {
        this.map = EconomicMap.create(strategy);
    }

    public static <E> EconomicSet<E> create() {
        return new EconomicSet<>(Equivalence.DEFAULT);
    }

    public static <E> EconomicSet<E> create(int initialCapacity) {
        return create();
    }

    public static <E> EconomicSet<E> create(Equivalence strategy) {
        return new EconomicSet<>(strategy);
    }

    public static <E> EconomicSet<E> create(EconomicSet<E> other) {
        EconomicSet<E> set = create();
        set.addAll(other);
        return set;
    }

    public boolean add(E element) {
        if (map.containsKey(element)) {
            return false;
        }
        map.put(element, element);
        return true;
    }

    public void addAll(Iterable<E> values) {
        for (E e : values) {
            add(e);
        }
    }

    public void remove(E element) {
        map.removeKey(element);
    }

    public void retainAll(EconomicSet<E> values) {
        MapCursor<E, E> c = map.getEntries();
        while (c.advance()) {
            if (!values.contains(c.getKey())) {
                c.remove();
            }
        }
    }

    public boolean contains(E element) {
        return map.containsKey(element);
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    @Override
    public Iterator<E> iterator() {
        // This iterates a copy, so remove on this iterator leaves the set as it is, unlike the
        // real set's iterator.
        return map.getKeys().iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("set(size=").append(size()).append(", {");
        String sep = "";
        for (E e : this) {
            sb.append(sep).append(e);
            sep = ",";
        }
        return sb.append("})").toString();
    }
}
