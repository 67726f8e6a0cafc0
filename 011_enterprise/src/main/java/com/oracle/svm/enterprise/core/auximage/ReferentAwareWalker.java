/*
 * Reports an object's interior references through InteriorObjRefWalker, then, for
 * java.lang.ref.Reference instances, also hands the referent field offset and value to
 * visitReferent.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.ReferenceInternals;
import com.oracle.svm.core.hub.InteriorObjRefWalker;
import com.oracle.svm.core.snippets.KnownIntrinsics;

import java.lang.ref.Reference;

import jdk.graal.compiler.core.common.NumUtil;

final class ReferentAwareWalker implements ReferenceWalker {
    @Override
    public void visitReferences(Object obj, InteriorReferenceVisitor visitor) {
        InteriorObjRefWalker.walkObject(obj, visitor);
        if (KnownIntrinsics.readHub(obj).isReferenceInstanceClass()) {
            int offset = NumUtil.safeToInt(ReferenceInternals.getReferentFieldOffset());
            // The compressed flag is passed as true, whatever the walk reported for other fields.
            visitor.visitReferent(obj, offset, true, ReferenceInternals.getReferent((Reference<?>) obj));
        }
    }
}
