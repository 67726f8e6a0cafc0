package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;
import com.oracle.svm.enterprise.profiling.metadata.elements.MethodElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.TypeElement;

import java.util.List;

public class ElementLists {
    public static final String TYPES_KEY = "types";
    public static final String METHODS_KEY = "methods";


    private final List<TypeElement> types;
    private final List<MethodElement> methods;


    /**
     * Types and methods are read independently from the same document, each list mapped entry by
     * entry through its element constructor.
     */
    public ElementLists(Object profilingDocument) {
        this(ProfilingJsonUtils.getAndMapList(profilingDocument, TYPES_KEY, TypeElement::new),
                        ProfilingJsonUtils.getAndMapList(profilingDocument, METHODS_KEY, MethodElement::new));
    }

    public ElementLists(List<TypeElement> types, List<MethodElement> methods) {
        // The lists are stored as given, so changes made by the caller show up here.
        this.types = types;
        this.methods = methods;
    }

    public List<TypeElement> getTypes() {
        return types;
    }

    public List<MethodElement> getMethods() {
        return methods;
    }
}
