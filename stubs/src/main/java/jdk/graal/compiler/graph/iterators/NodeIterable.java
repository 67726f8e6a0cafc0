// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph.iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Nodes to iterate over, which filters narrow down lazily. */
public interface NodeIterable<T> extends Iterable<T> {

    default boolean isEmpty() {
        return !iterator().hasNext();
    }

    /** The nodes now, in a list that later changes of the graph leave as it is. */
    default List<T> snapshot() {
        List<T> list = new ArrayList<>();
        forEach(list::add);
        return list;
    }

    /** The first node, or null when there is none. */
    default T first() {
        Iterator<T> it = iterator();
        return it.hasNext() ? it.next() : null;
    }

    default int count() {
        int n = 0;
        for (T ignored : this) {
            n++;
        }
        return n;
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /** The nodes of the class. */
    @SuppressWarnings("unchecked")
    default <F> NodeIterable<F> filter(Class<F> clazz) {
        NodeIterable<T> source = this;
        return () -> (Iterator<F>) source.stream().filter(clazz::isInstance).iterator();
    }

    /** The nodes that the predicate accepts. */
    default FilteredNodeIterable<T> filter(Predicate<? super T> predicate) {
        return new FilteredNodeIterable<>(this, predicate);
    }

    /**
     * Always false here, unlike the compiler's, which is true when a node remains.
     */
    default boolean isNotEmpty() {
        return false;
    }
}
