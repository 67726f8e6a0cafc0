// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import java.util.ArrayList;
import java.util.List;
import jdk.vm.ci.meta.JavaType;

public class HostedUniverse implements com.oracle.graal.pointsto.infrastructure.Universe {

    private final List<HostedMethod> methods = new ArrayList<>();

    public java.util.Collection<HostedMethod> getMethods() {
        return methods;
    }

    /** Orders types by their Java names. */
    public static final java.util.Comparator<HostedType> TYPE_COMPARATOR = java.util.Comparator.comparing(t -> t.toJavaName(true));

    public java.util.Collection<HostedType> getTypes() {
        return null;
    }
    public HostedType lookup(JavaType arg0) { return null; }
    public HostedField lookup(jdk.vm.ci.meta.JavaField arg0) { return null; }

    /** The hosted method of an analysis method (or the hosted method itself), or null. */
    public HostedMethod lookup(jdk.vm.ci.meta.JavaMethod method) {
        for (HostedMethod m : methods) {
            if (m == method || m.wrapped == method) {
                return m;
            }
        }
        return null;
    }

    @Override
    public HostedType lookup(com.oracle.graal.pointsto.meta.AnalysisType type) {
        return lookup((JavaType) type);
    }
}
