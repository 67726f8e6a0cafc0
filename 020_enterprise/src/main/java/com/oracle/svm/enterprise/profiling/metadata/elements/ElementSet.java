/*
 * A set of named elements, backed by a HashSet, so elements that are equal by id, name and any
 * subclass fields are kept once. It can be merged with another set and written out as a JSON
 * array.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jdk.graal.compiler.util.json.JsonBuilder;

public final class ElementSet<T extends NamedElement> implements Iterable<T> {
    private final Set<T> elements;

    public ElementSet() {
        this.elements = new HashSet<>();
    }

    public ElementSet(List<T> data) {
        this.elements = new HashSet<>(data);
    }

    public void add(T element) {
        elements.add(element);
    }

    public void addAll(ElementSet<T> other) {
        this.elements.addAll(other.elements);
    }

    public void clear() {
        this.elements.clear();
    }

    /**
     * Writes each element as one object entry of the given array, in the hash set's order, which
     * is not fixed.
     */
    public void writeJson(JsonBuilder.ArrayBuilder builder) throws IOException {
        for (var element : elements) {
            element.writeJson(builder.nextEntry());
        }
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }
}
