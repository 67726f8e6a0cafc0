// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import java.util.ArrayList;
import java.util.List;
import jdk.vm.ci.meta.JavaType;

public class HostedUniverse {

    private final List<HostedMethod> methods = new ArrayList<>();

    public java.util.Collection<HostedMethod> getMethods() {
        return methods;
    }

    public static HostedUniverse TYPE_COMPARATOR;

    public java.util.Collection<HostedType> getTypes() {
        return null;
    }
    public Object getFields() { return null; }
    public HostedType lookup(JavaType arg0) { return null; }
}
