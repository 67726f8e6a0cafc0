// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.sampler;

import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** Information on the methods of the frames that the sampler records. */
public interface CallStackFrameMethodInfo {
    /** Tells of the method compiled at {@code codeEntry}; the builder calls this for each one. */
    default void addMethodInfo(ResolvedJavaMethod method, int codeEntry) {
    }

    /** Once the code is encoded, the builder hands over the encoders of its frames. */
    default void initialize(com.oracle.svm.core.code.CodeInfoEncoder.Encoders encoders, jdk.vm.ci.meta.MetaAccessProvider metaAccess) {
    }

    /** Whether the frame at {@code codeEntry} is in code that the sampler itself entered. */
    default boolean isSamplingCodeEntry(int codeEntry) {
        return false;
    }

    /** The method's class and name, the form in which methods are compared. */
    default String formatted(ResolvedJavaMethod method) {
        return method.format("%H.%n");
    }

    /** The target of the foreign call in the form of {@link #formatted(ResolvedJavaMethod)}. */
    default String formatted(SubstrateForeignCallDescriptor descriptor) {
        return descriptor.getDeclaringClass().getName() + "." + descriptor.getName();
    }
}
