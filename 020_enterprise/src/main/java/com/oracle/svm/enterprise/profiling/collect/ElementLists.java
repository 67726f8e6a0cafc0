/*
 * Holds the type and method element lists read from a profiling document, each entry mapped by
 * ProfilingJsonUtils.getAndMapList through the NamedElement or SignedElement constructor under the
 * "types" and "methods" keys.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;

import java.util.List;

public class ElementLists {
    public static final String TYPES_KEY = "types";
    public static final String METHODS_KEY = "methods";


    private final List<NamedElement> types;
    private final List<SignedElement> methods;


    /**
     * Reads both lists from the same parsed document; the second constructor takes lists built
     * elsewhere and stores the given references as they are.
     */
    public ElementLists(Object profilingDocument) {
        this(ProfilingJsonUtils.getAndMapList(profilingDocument, TYPES_KEY, NamedElement::new),
                        ProfilingJsonUtils.getAndMapList(profilingDocument, METHODS_KEY, SignedElement::new));
    }

    public ElementLists(List<NamedElement> types, List<SignedElement> methods) {
        this.types = types;
        this.methods = methods;
    }

    public List<NamedElement> getTypes() {
        return types;
    }

    public List<SignedElement> getMethods() {
        return methods;
    }
}
