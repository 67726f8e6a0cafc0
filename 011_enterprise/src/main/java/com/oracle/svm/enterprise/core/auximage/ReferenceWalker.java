package com.oracle.svm.enterprise.core.auximage;

/**
 * Given an {@link Object}, visits all things referenced by the object.
 */
interface ReferenceWalker {
    /**
     * Visit the specified {@link Object obj} for references and report each reference to the
     * specified {@link InteriorReferenceVisitor visitor}.
     */
    void visitReferences(Object obj, InteriorReferenceVisitor visitor);
}
