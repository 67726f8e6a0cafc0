// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A method of the image, as both the builder and the image's run time see it. */
public interface SharedMethod extends ResolvedJavaMethod {
    boolean isEntryPoint();

    default boolean isDeoptTarget() {
        return false;
    }

    default boolean isUninterruptible() {
        return false;
    }

    default boolean hasCalleeSavedRegisters() {
        return false;
    }

    default String format(String arg0) {
        return ResolvedJavaMethod.super.format(arg0);
    }
    default com.oracle.svm.core.graal.code.SubstrateCallingConventionKind getCallingConventionKind() { return null; }
    default int getCodeOffsetInImage() { return 0; }
}
