package com.oracle.svm.enterprise.profiling.metadata.elements;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Data structure for keeping references to metadata elements, avoiding duplicates a priori.
 *
 * @param <T> the type of the metadata elements, usually merged in terms of equals
 */
public final class ElementSet<T extends MetadataElement> {

    /**
     * A HashSet merges elements that are equal, so duplicates are never written.
     */
    private final Set<T> elements;

    public ElementSet() {
        this.elements = new HashSet<>();
    }

    public ElementSet(List<T> values) {
        this.elements = new HashSet<>(values);
    }

    public void add(T element) {
        elements.add(element);
    }

    public void addAll(ElementSet<T> other) {
        elements.addAll(other.elements);
    }

    public void clear() {
        elements.clear();
    }

    /**
     * Writes the elements sorted by id as comma-separated entries with no enclosing brackets; an
     * empty set writes nothing.
     */
    public void writeTo(OutputStreamWriter writer) throws IOException {
        String sep = "";
        // Sorting fixes the order, which a HashSet's iteration does not guarantee.
        var sorted = elements.stream().sorted(Comparator.comparingInt(MetadataElement::getId)).collect(Collectors.toList());
        for (MetadataElement value : sorted) {
            writer.append(sep);
            value.writeTo(writer);
            // Sets the separator only after the first element, so no comma comes before it.
            sep = ",";
        }
        writer.flush();
    }
}
