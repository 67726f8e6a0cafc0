// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import jdk.vm.ci.meta.JavaConstant;

public class SubstrateObjectConstant implements jdk.graal.compiler.core.common.type.CompressibleConstant {
    public static JavaConstant forObject(Object object) {
        throw new UnsupportedOperationException("object constants of the image exist only in the builder");
    }

    /** The object of a constant of the builder's own JVM, or null for the null constant. */
    public static Object asObject(JavaConstant constant) {
        if (constant.isNull()) {
            return null;
        } else if (constant instanceof jdk.vm.ci.hotspot.HotSpotObjectConstant hostConstant) {
            return hostConstant.asObject(Object.class);
        }
        throw new UnsupportedOperationException("object constants of the image exist only in the builder");
    }
}
