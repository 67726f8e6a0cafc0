// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import jdk.vm.ci.meta.JavaConstant;

public class SubstrateObjectConstant implements jdk.graal.compiler.core.common.type.CompressibleConstant {
    public static JavaConstant forObject(Object object) {
        throw new UnsupportedOperationException("object constants of the image exist only in the builder");
    }

    public static Object asObject(JavaConstant constant) {
        throw new UnsupportedOperationException("object constants of the image exist only in the builder");
    }
}
