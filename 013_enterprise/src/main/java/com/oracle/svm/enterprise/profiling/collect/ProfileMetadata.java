/*
 * Keeps a profile's type and method metadata as two lists, filled either from a parsed object or
 * passed in directly.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingMaps;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignatureElement;

import java.util.List;

public class ProfileMetadata {
    private final List<NamedElement> types;
    private final List<SignatureElement> methods;

    /**
     * Reads the "types" entry as NamedElement values and the "methods" entry as SignatureElement
     * values, each through ProfilingMaps.getList with that element's constructor.
     */
    public ProfileMetadata(Object object) {
        this(
            ProfilingMaps.getList(object, "types", NamedElement::new),
            ProfilingMaps.getList(object, "methods", SignatureElement::new)
        );
    }

    public ProfileMetadata(List<NamedElement> types, List<SignatureElement> methods) {
        this.types = types;
        this.methods = methods;
    }

    public List<NamedElement> getTypes() {
        return types;
    }

    public List<SignatureElement> getMethods() {
        return methods;
    }
}
