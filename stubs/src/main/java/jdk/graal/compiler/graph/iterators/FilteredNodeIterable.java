// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph.iterators;

import java.util.Iterator;
import java.util.function.Predicate;

/** The nodes of another iterable that pass a filter. */
public class FilteredNodeIterable<T> implements NodeIterable<T> {
    private final Iterable<T> source;
    private final Predicate<? super T> predicate;

    public FilteredNodeIterable(Iterable<T> source, Predicate<? super T> predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.stream.StreamSupport.stream(source.spliterator(), false).filter(predicate).iterator();
    }

    @Override
    public FilteredNodeIterable<T> filter(Predicate<? super T> p) {
        return new FilteredNodeIterable<>(this, p);
    }
}
