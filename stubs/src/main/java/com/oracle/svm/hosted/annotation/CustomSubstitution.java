// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.annotation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.oracle.graal.pointsto.infrastructure.SubstitutionProcessor;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/** A substitution processor that puts types of its own in place of original types. */
public abstract class CustomSubstitution<T extends CustomSubstitutionType<?, ?>> extends SubstitutionProcessor {
    protected final MetaAccessProvider metaAccess;
    protected final Map<ResolvedJavaType, T> typeSubstitutions = new ConcurrentHashMap<>();

    public CustomSubstitution(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    protected T getSubstitutionType(ResolvedJavaType original) {
        return typeSubstitutions.get(original);
    }

    /** The name under which the overloads of a method are one. */
    protected static String canonicalMethodName(ResolvedJavaMethod method) {
        return method.getName();
    }
}
