/*
 * Replaces the stack pointer retriever with a version that reads the current stack pointer
 * directly, active only under the PolyglotIsolateGuestFeatureEnabled condition.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.truffle.polyglot.enterprise.PolyglotIsolateGuestFeatureEnabled;

/**
 * Reads the current stack pointer through the native image intrinsic.
 */
@TargetClass(className = "com.oracle.truffle.polyglot.enterprise.StackPointerRetriever", onlyWith = PolyglotIsolateGuestFeatureEnabled.class)
final class Target_com_oracle_truffle_polyglot_enterprise_StackPointerRetriever {

    @SuppressWarnings("unused")
    @Substitute
    private static long getStackPointer() {
        // rawValue converts the pointer word to a plain long address.
        return KnownIntrinsics.readStackPointer().rawValue();
    }
}
