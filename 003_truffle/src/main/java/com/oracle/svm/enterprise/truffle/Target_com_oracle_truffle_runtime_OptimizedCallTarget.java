/*
 * When the enterprise Truffle feature is registered and StackSpaceSupported holds, this
 * substitutes OptimizedCallTarget.ensureStackSpace with an inline check that size bytes of stack
 * remain above the overflow boundary.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.core.annotate.TargetElement;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.stack.StackOverflowCheck;

import jdk.graal.compiler.word.Word;

import org.graalvm.word.Pointer;

@TargetClass(className = "com.oracle.truffle.runtime.OptimizedCallTarget", onlyWith = EnterpriseTruffleFeature.EnterpriseTruffleRegistrationCheck.class)
final class Target_com_oracle_truffle_runtime_OptimizedCallTarget {

    @AlwaysInline("Performance critical")
    @Substitute
    @TargetElement(onlyWith = StackSpaceSupported.class)
    private static void ensureStackSpace(long size) {
        // A zero or negative size skips the check entirely.
        if (size > 0) {
            Pointer sp = KnownIntrinsics.readStackPointer().subtract(Word.unsigned(size));
            // The stack grows down, so an overflow is a boundary above sp minus size. For example,
            // sp 0x10000 with size 0x800 gives 0xF800, which lies under a boundary of 0xF900, so
            // the error is thrown.
            if (StackOverflowCheck.singleton().getStackOverflowBoundary().aboveThan(sp)) {
                StackOverflowCheck.singleton().throwStackOverflowError();
            }
        }
    }
}
