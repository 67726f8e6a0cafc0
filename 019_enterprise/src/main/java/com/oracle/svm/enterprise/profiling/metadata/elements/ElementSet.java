/*
 * Collects elements in a hash set, so elements that are equal by class, id and name are kept once.
 * It writes them as JSON in ascending id order.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class ElementSet<T extends BaseElement> {

    private final Set<T> elements;

    public ElementSet() {
        elements = new HashSet<>();
    }

    public ElementSet(List<T> list) {
        elements = new HashSet<>(list);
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

    public void writeJson(OutputStreamWriter writer) throws IOException {
        String separator = "";
        // Sorting by id sets the output order regardless of hash-set iteration order. Elements are
        // separated by commas with no enclosing brackets, and the writer is flushed at the end.
        var sortedList = elements.stream().sorted(Comparator.comparingInt(BaseElement::getId)).collect(Collectors.toList());
        for (T element : sortedList) {
            writer.append(separator);
            element.writeJson(writer);
            separator = ",";
        }
        writer.flush();
    }
}
