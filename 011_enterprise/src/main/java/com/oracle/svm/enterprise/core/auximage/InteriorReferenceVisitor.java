package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.ObjectReferenceVisitor;
import com.oracle.svm.core.heap.ReferenceInternals;
import com.oracle.svm.core.heap.RestrictHeapAccess;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.util.UnsignedUtils;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.word.Word;

import org.graalvm.word.Pointer;

/**
 * Visits the references of an object.
 *
 * Subclasses must implement the abstract methods declared herein, which are called back during
 * {@link #visitObjectReferences(Pointer, boolean, int, Object, int) visitObjectReferences}. The
 * monitor field of an object and the discovered field of a {@link java.lang.ref.Reference} are
 * split out of the reported ranges and passed to their own callbacks.
 */
abstract class InteriorReferenceVisitor implements ObjectReferenceVisitor {
    /**
     * Visits the references in the specified range of {@link Object obj}.
     *
     * @param offset the address of the first reference
     * @param compressed whether or not the references are compressed
     * @param step the stride of each reference within the range
     * @param obj the object being visited
     * @param count the number of references in the range
     * @see InteriorReferenceVisitor#visitElements(Object, int, boolean, int, int)
     */
    @Override
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate while inspecting an object.")
    public final void visitObjectReferences(Pointer offset, boolean compressed, int step, Object obj, int count) {
        DynamicHub hub = KnownIntrinsics.readHub(obj);

        // Offsets are taken relative to the object start so they can be compared with the hub's
        // monitor offset and the discovered-field offset.
        int fromOffset = UnsignedUtils.safeToInt(offset.subtract(Word.objectToUntrackedPointer(obj)));
        int toOffset = fromOffset + step * count;

        int monitorOffset = hub.getMonitorOffset();
        // A monitor offset of 0 means the type has no monitor field; otherwise the range is only
        // split when the monitor lies inside it.
        if (monitorOffset == 0 || monitorOffset < fromOffset || monitorOffset >= toOffset) {
            visitRange(obj, fromOffset, compressed, step, count, hub);
        } else {
            // Index of the monitor slot within the range, e.g. from 16, step 8, monitor 32 gives 2
            // elements before it and count-3 after it.
            int index = (monitorOffset - fromOffset) / step;
            visitRange(obj, fromOffset, compressed, step, index, hub);

            visitMonitor(obj, monitorOffset, compressed);
            fromOffset = monitorOffset + step;

            // The monitor slot itself is excluded from both halves, hence count - 1 - index.
            visitRange(obj, fromOffset, compressed, step, count - 1 - index, hub);
        }
    }

    /**
     * Zero-length halves from the monitor split are dropped here before any discovered-field
     * check.
     */
    private void visitRange(Object obj, int fromOffset, boolean compressed, int step, int count, DynamicHub hub) {
        assert count >= 0;
        if (count == 0) {
            return;
        }

        // Only Reference instances have a discovered field, and it is reported through
        // visitDiscoveredField instead of visitElements.
        if (hub.isReferenceInstanceClass()) {
            int discoveredOffset = NumUtil.safeToInt(ReferenceInternals.getNextDiscoveredFieldOffset());
            int toOffset = fromOffset + step * count;
            if (discoveredOffset >= fromOffset && discoveredOffset < toOffset) {
                int index = (discoveredOffset - fromOffset) / step;
                visitNonEmptyRange(obj, fromOffset, compressed, step, index);

                visitDiscoveredField(obj, discoveredOffset, compressed);

                // Resume one stride past the discovered field so it is never handed to
                // visitElements.
                int newFromOffset = discoveredOffset + step;
                visitNonEmptyRange(obj, newFromOffset, compressed, step, count - 1 - index);
                return;
            }
        }

        visitNonEmptyRange(obj, fromOffset, compressed, step, count);
    }

    private void visitNonEmptyRange(Object obj, int fromOffset, boolean compressed, int step, int count) {
        assert count >= 0;
        if (count == 0) {
            return;
        }

        visitElements(obj, fromOffset, compressed, step, count);
    }

    /**
     * Invoked with the referent field of a {@link java.lang.ref.Reference} and its value.
     */
    protected abstract void visitReferent(Object obj, int offset, boolean compressed, Object referent);

    /**
     * Invoked with the discovered field of a {@link java.lang.ref.Reference} and its value.
     */
    protected abstract void visitDiscovered(Object obj, int offset, boolean compressed, Object discovered);

    /**
     * Invoked when the address of the monitor field of an object has been discovered.
     */
    protected abstract void visitMonitor(Object obj, int offset, boolean compressed);

    /**
     * Invoked when the address of the discovered field of a {@link java.lang.ref.Reference} has
     * been discovered.
     */
    protected abstract void visitDiscoveredField(Object obj, int offset, boolean compressed);

    /**
     * Invoked on a range of references. The monitor field and the discovered field of a
     * {@link java.lang.ref.Reference} are not included in the elements visited here.
     *
     * @param obj a Java {@link Object}
     * @param offset the offset of the range with respect to the start of the object
     * @param compressed whether or not the references are compressed
     * @param step the stride of each reference within the range
     * @param count the number of references in the range
     */
    protected abstract void visitElements(Object obj, int offset, boolean compressed, int step, int count);
}
