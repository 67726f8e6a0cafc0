// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Prints one value of type T as JSON. */
public interface JsonPrinter<T> {
    void print(T t, JsonWriter writer) throws IOException;

    /** Prints the elements as a JSON array, in the order of the comparator when one is given. */
    static <T> void printCollection(JsonWriter writer, Collection<T> collection, Comparator<? super T> comparator, JsonPrinter<T> elementPrinter) throws IOException {
        List<T> ordered = new ArrayList<>(collection);
        if (comparator != null) {
            ordered.sort(comparator);
        }
        writer.appendArrayStart();
        boolean first = true;
        for (T t : ordered) {
            if (!first) {
                writer.appendSeparator();
            }
            first = false;
            elementPrinter.print(t, writer);
        }
        writer.appendArrayEnd();
    }
}
