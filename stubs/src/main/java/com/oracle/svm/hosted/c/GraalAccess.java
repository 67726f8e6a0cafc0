// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.vm.ci.hotspot.HotSpotJVMCIRuntime;
import jdk.vm.ci.hotspot.HotSpotObjectConstant;
import jdk.vm.ci.meta.JavaConstant;

/** The builder's access to the compiler of the JVM it runs on. */
public final class GraalAccess {
    private GraalAccess() {
    }

    /** Turns the builder's own objects into constants of its JVM and back. */
    public static SnippetReflectionProvider getOriginalSnippetReflection() {
        return new SnippetReflectionProvider() {
            @Override
            public JavaConstant forObject(Object object) {
                return ((jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider) HotSpotJVMCIRuntime.runtime().getHostJVMCIBackend().getConstantReflection()).forObject(object);
            }

            @Override
            public <T> T asObject(Class<T> type, JavaConstant constant) {
                return constant.isNull() ? null : ((HotSpotObjectConstant) constant).asObject(type);
            }
        };
    }
}
