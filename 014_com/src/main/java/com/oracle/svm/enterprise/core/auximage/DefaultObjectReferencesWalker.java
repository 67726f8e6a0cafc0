/*
 * Visits an object's ordinary reference fields first. For instances of java.lang.ref.Reference, it
 * then reports the referent field with its offset and current value.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.ReferenceInternals;
import com.oracle.svm.core.hub.InteriorObjRefWalker;
import com.oracle.svm.core.snippets.KnownIntrinsics;

import java.lang.ref.Reference;

import jdk.graal.compiler.core.common.NumUtil;

final class DefaultObjectReferencesWalker implements ObjectReferencesWalker {
    @Override
    public void walkReferencesOf(Object obj, ObjectReferencesWalkerVisitor visitor) {
        InteriorObjRefWalker.walkObject(obj, visitor);

        if (KnownIntrinsics.readHub(obj).isReferenceInstanceClass()) {
            // safeToInt fails rather than truncating if the offset does not fit in an int.
            int offset = NumUtil.safeToInt(ReferenceInternals.getReferentFieldOffset());
            visitor.visitReferenceObjectReferent(obj, offset, true, ReferenceInternals.getReferent((Reference<?>) obj));
        }
    }

}
