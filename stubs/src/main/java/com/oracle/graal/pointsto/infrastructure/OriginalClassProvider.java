// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.vm.ci.hotspot.HotSpotJVMCIRuntime;
import jdk.vm.ci.meta.ResolvedJavaType;

public interface OriginalClassProvider {
    /** The class of the builder's VM that the type stands for. */
    static Class<?> getJavaClass(ResolvedJavaType type) {
        if (type instanceof AnalysisType analysisType) {
            return analysisType.getJavaClass();
        } else if (type instanceof HostedType hostedType) {
            return hostedType.getJavaClass();
        }
        return HotSpotJVMCIRuntime.runtime().getMirror(type);
    }

    /** The class of the type, as the builder's own objects are read with the snippet reflection. */
    static Class<?> getJavaClass(jdk.graal.compiler.api.replacements.SnippetReflectionProvider snippetReflection, ResolvedJavaType type) {
        return getJavaClass(type);
    }
}
