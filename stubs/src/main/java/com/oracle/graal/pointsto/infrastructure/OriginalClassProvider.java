// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import jdk.vm.ci.meta.ResolvedJavaType;

public interface OriginalClassProvider {
    static Class<?> getJavaClass(ResolvedJavaType arg0) { return null; }

    /** The class of the type, as the builder's own objects are read with the snippet reflection. */
    static Class<?> getJavaClass(jdk.graal.compiler.api.replacements.SnippetReflectionProvider snippetReflection, ResolvedJavaType type) {
        return getJavaClass(type);
    }
}
