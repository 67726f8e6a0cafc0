/*
 * Pairs a method with the MethodKey locations linked to it and is built only through the of
 * factory. Both fields are final, and the list is stored as given, not copied.
 */
package com.oracle.svm.enterprise.hosted.hotcompile;

import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import com.oracle.svm.enterprise.hosted.MethodKey;

/**
 * A method together with the list of locations associated with it.
 */
public final class LocatedMethod {
    private final List<MethodKey> locations;
    private final ResolvedJavaMethod method;

    private LocatedMethod(List<MethodKey> locations, ResolvedJavaMethod method) {
        // Null arguments are rejected only when assertions are enabled.
        assert locations != null && method != null;
        this.locations = locations;
        this.method = method;
    }

    public static LocatedMethod of(List<MethodKey> locations, ResolvedJavaMethod method) {
        return new LocatedMethod(locations, method);
    }

    public List<MethodKey> getLocations() {
        return locations;
    }

    public ResolvedJavaMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        // Prints the location list, a colon, then holder and method name; for example, method m of
        // class p.C prints as the list followed by ":p.C.m".
        return locations.toString() + ":" + method.format("%H.%n");
    }
}
