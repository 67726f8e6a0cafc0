// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** What the builder decided about how methods are compiled. */
public class SubstrateCompilationDirectives {
    private final Set<ResolvedJavaMethod> deoptTargets = ConcurrentHashMap.newKeySet();

    public static SubstrateCompilationDirectives singleton() {
        return ImageSingletons.lookup(SubstrateCompilationDirectives.class);
    }

    /** Whether the method is a copy compiled as the target of deoptimization. */
    public static boolean isDeoptTarget(ResolvedJavaMethod method) {
        return ImageSingletons.contains(SubstrateCompilationDirectives.class) && singleton().deoptTargets.contains(method);
    }

    /**
     * Always false in this stub; the builder's answers from the method's compilation kind.
     */
    public static boolean isRuntimeCompiledMethod(ResolvedJavaMethod arg0) {
        return false;
    }

    public static boolean isDeoptTarget(HostedMethod arg0) {
        return false;
    }
}
