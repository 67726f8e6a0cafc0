package com.oracle.svm.enterprise.core.auximage;

/**
 * Reports the outgoing references of one object to a {@link ReferenceEdgeVisitor}: the image's
 * walk of an object's fields ({@link HeapRefVisitor}), or the reference slots that compiled code
 * holds in its byte arrays ({@link UnsafeAccess}).
 */
interface HeapObjectScanner {
    /**
     * Reports each reference of {@code object} to {@code visitor}, in the same order on every call,
     * and stops as soon as the visitor returns false.
     *
     * @return false if the visitor stopped the scan, true once every reference was reported
     */
    boolean scanObject(Object object, ReferenceEdgeVisitor visitor);
}
