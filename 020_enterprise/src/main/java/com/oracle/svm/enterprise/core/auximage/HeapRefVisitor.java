package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.ObjectReferenceVisitor;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.heap.ReferenceInternals;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.InteriorObjRefWalker;
import com.oracle.svm.core.snippets.KnownIntrinsics;

import java.lang.ref.Reference;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.word.Word;

import org.graalvm.word.Pointer;

/**
 * Collects the outgoing references of a heap object using {@link InteriorObjRefWalker} and
 * reports each of them to a {@link ReferenceEdgeVisitor}.
 */
final class HeapRefVisitor implements ObjectReferenceVisitor, HeapObjectScanner {
    private Object currentObject;
    private DynamicHub currentHub;
    private ReferenceEdgeVisitor edgeVisitor;

    /**
     * {@linkplain InteriorObjRefWalker#walkObject Visits the references} of {@code object}. For
     * {@link Reference} instances the referent is reported separately after the regular walk.
     */
    @Override
    public boolean scanObject(Object object, ReferenceEdgeVisitor visitor) {
        // The walker calls back into this object without the target, so the object, its hub and
        // the visitor must be bound first.
        bindCurrent(object, visitor);
        try {
            boolean ok = InteriorObjRefWalker.walkObject(object, this);
            // The referent is reported only after a complete walk; a false result from the walk
            // stops before it.
            if (ok && KnownIntrinsics.readHub(object).isReferenceInstanceClass()) {
                int referentOffset = NumUtil.safeToInt(ReferenceInternals.getReferentFieldOffset());
                ok = edgeVisitor.visitReferent(currentObject, referentOffset, true, ReferenceInternals.getReferent((Reference<?>) object));
            }
            return ok;
        } finally {
            // Cleared even when the walk throws, so a stale object or visitor is never seen by the
            // next scan.
            bindCurrent(null, null);
        }
    }

    private void bindCurrent(Object current, ReferenceEdgeVisitor visitor) {
        this.currentObject = current;
        this.currentHub = current != null ? KnownIntrinsics.readHub(current) : null;
        this.edgeVisitor = visitor;
    }

    @Override
    public boolean visitObjectReference(Pointer objRef, boolean compressed, Object referencedObject) {
        assert currentObject != null;
        // Offset of the reference slot relative to the start of the current object, in bytes.
        int fieldOffset = NumUtil.safeToInt(objRef.subtract(Word.objectToUntrackedPointer(currentObject)).rawValue());
        Object referent = ReferenceAccess.singleton().readObjectAt(objRef, compressed);
        // Classify the edge by its field offset: monitor slot, discovered link of a reference
        // object, or an ordinary field.
        int monitorOffset = currentHub.getMonitorOffset();
        // A zero monitor offset means the type has no monitor slot, so offset zero must not be
        // classified as one.
        if (monitorOffset != 0 && fieldOffset == monitorOffset) {
            return edgeVisitor.visitMonitor(currentObject, fieldOffset, compressed, referent);
        } else if (currentHub.isReferenceInstanceClass() && fieldOffset == ReferenceInternals.getNextDiscoveredFieldOffset()) {
            return edgeVisitor.visitDiscovered(currentObject, fieldOffset, compressed, referent);
        } else {
            return edgeVisitor.visitEdge(currentObject, fieldOffset, compressed, referent);
        }
    }
}
