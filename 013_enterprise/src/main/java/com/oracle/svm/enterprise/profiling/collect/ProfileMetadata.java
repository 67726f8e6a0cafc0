package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfileReflection;
import com.oracle.svm.enterprise.profiling.metadata.elements.MetadataElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignatureElement;

import java.util.List;

/**
 * Type and method metadata read from a profile object. Either list is kept exactly as the reader
 * returned it, with no null replacement.
 */
public class ProfileMetadata {
    private final List<MetadataElement> types;
    private final List<SignatureElement> methods;

    public ProfileMetadata(Object object) {
        this(
            ProfileReflection.read(object, "types", MetadataElement::new),
            ProfileReflection.read(object, "methods", SignatureElement::new)
        );
    }

    /**
     * Both lists are stored by reference, so later changes to them show through the getters.
     */
    public ProfileMetadata(List<MetadataElement> types, List<SignatureElement> methods) {
        this.types = types;
        this.methods = methods;
    }

    public List<MetadataElement> getTypes() {
        return types;
    }

    public List<SignatureElement> getMethods() {
        return methods;
    }
}
