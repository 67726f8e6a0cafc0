/*
 * In native images, when StackPointerRetrieverAvailable holds, getStackPointer is replaced by a
 * direct read of the current stack pointer, returned as a raw long.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.core.snippets.KnownIntrinsics;

@TargetClass(className = "com.oracle.truffle.polyglot.enterprise.StackPointerRetriever", onlyWith = StackPointerRetrieverAvailable.class)
final class Target_com_oracle_truffle_polyglot_enterprise_StackPointerRetriever {
    @Substitute
    private static long getStackPointer() {
        return KnownIntrinsics.readStackPointer().rawValue();
    }
}
