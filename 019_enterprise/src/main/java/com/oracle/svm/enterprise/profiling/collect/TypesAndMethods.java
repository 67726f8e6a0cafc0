/*
 * Holds the type and method tables of a profile, read from its "types" and "methods" lists as
 * BaseElement and SignatureElement entries.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.JsonReader;
import com.oracle.svm.enterprise.profiling.metadata.elements.BaseElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignatureElement;

import java.util.List;

public class TypesAndMethods {

    private final List<BaseElement> types;
    private final List<SignatureElement> methods;

    public TypesAndMethods(Object profileData) {
        // The lists are kept exactly as JsonReader returns them, without the empty-list
        // substitution that RecordsByKind applies.
        this(JsonReader.readList(profileData, "types", BaseElement::new),
                JsonReader.readList(profileData, "methods", SignatureElement::new));
    }

    public TypesAndMethods(List<BaseElement> types, List<SignatureElement> methods) {
        this.types = types;
        this.methods = methods;
    }

    public List<BaseElement> getTypes() {
        return types;
    }

    public List<SignatureElement> getMethods() {
        return methods;
    }
}
