// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.infrastructure.Universe;

import java.util.List;

public class HostedMetaAccess {
    public HostedMethod lookupJavaMethod(java.lang.reflect.Executable method) {
        throw new UnsupportedOperationException("the hosted universe exists only in the builder");
    }


    public HostedField lookupJavaField(java.lang.reflect.Field field) {
        throw new UnsupportedOperationException("the hosted universe exists only in the builder");
    }

    public HostedType lookupJavaType(Class<?> clazz) {
        throw new UnsupportedOperationException("the hosted universe exists only in the builder");
    }

    public HostedUniverse getUniverse() {
        return null;
    }
}
