/*
 * Groups the components of one build into tool components, an optional main component and the
 * remaining components, and derives sorted, duplicate-free views of them. The compact constructor
 * rejects null collections and a main component that is also in the plain list, then replaces both
 * collections with sorted unmodifiable lists.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.shared.util.VMError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

record Components(Collection<Component> toolsComponents, Component mainComponent, Collection<Component> components) {
    Components {
        Objects.requireNonNull(toolsComponents);
        Objects.requireNonNull(components);
        if (mainComponent != null) {
            VMError.guarantee(!components.contains(mainComponent), "Main component '%s' should not be duplicated in 'components'.".formatted(mainComponent));
        }
        toolsComponents = uniqueAndSorted(toolsComponents);
        components = uniqueAndSorted(components);
    }

    List<Component> getImageComponents() {
        List<Component> imageComponents = new ArrayList<>(components);
        if (mainComponent != null) {
            imageComponents.add(mainComponent);
        }
        return uniqueAndSorted(imageComponents);
    }

    List<Component> getAllComponents() {
        List<Component> allComponents = new ArrayList<>(getImageComponents());
        allComponents.addAll(toolsComponents);
        return uniqueAndSorted(allComponents);
    }

    /**
     * A HashSet removes duplicates, so Component's equals and hashCode decide what a duplicate is.
     * sorted() with no comparator uses Component's natural order, so elements must be Comparable
     * or sorting throws.
     */
    private static List<Component> uniqueAndSorted(Collection<Component> components) {
        return new HashSet<>(components).stream().sorted().toList();
    }
}
