package com.oracle.svm.enterprise.core.auximage;

/**
 * Receives the references that a {@link HeapObjectScanner} finds in an object, by the kind of slot
 * that holds them. Each method gets the object holding the slot, the slot's byte offset in it,
 * whether the reference is stored compressed, and the referenced object, and returns whether the
 * scan may go on.
 */
interface ReferenceEdgeVisitor {
    /** The slot of the object's monitor. */
    boolean visitMonitor(Object container, int index, boolean compressed, Object target);

    /** The link of a reference object to the next one that the collector discovered. */
    boolean visitDiscovered(Object container, int index, boolean compressed, Object target);

    /** The referent of a reference object. */
    boolean visitReferent(Object container, int index, boolean compressed, Object target);

    /** Any other reference slot. */
    boolean visitEdge(Object container, int index, boolean compressed, Object target);
}
