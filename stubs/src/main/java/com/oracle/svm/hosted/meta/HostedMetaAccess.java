// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;

/** The compiler's view of the meta access: it hands out the hosted types and members. */
public class HostedMetaAccess {
    private final HostedUniverse universe;
    private final AnalysisMetaAccess aMetaAccess;

    public HostedMetaAccess(HostedUniverse universe, AnalysisMetaAccess aMetaAccess) {
        this.universe = universe;
        this.aMetaAccess = aMetaAccess;
    }

    public HostedMethod lookupJavaMethod(java.lang.reflect.Executable method) {
        return universe.lookup(aMetaAccess.lookupJavaMethod(method));
    }

    public HostedField lookupJavaField(java.lang.reflect.Field field) {
        return universe.lookup(aMetaAccess.lookupJavaField(field));
    }

    public HostedType lookupJavaType(Class<?> clazz) {
        return universe.lookup(aMetaAccess.lookupJavaType(clazz));
    }

    public HostedUniverse getUniverse() {
        return universe;
    }
}
