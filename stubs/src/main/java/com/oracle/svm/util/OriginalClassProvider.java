// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

public class OriginalClassProvider {
    /** The class of the builder's VM that the type was made from. */
    public static Class<?> getJavaClass(jdk.vm.ci.meta.ResolvedJavaType type) {
        return com.oracle.graal.pointsto.infrastructure.OriginalClassProvider.getJavaClass(type);
    }
}
