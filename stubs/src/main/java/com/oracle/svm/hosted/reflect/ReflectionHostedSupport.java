// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.reflect;

public class ReflectionHostedSupport {

    private final java.util.Set<String> knownClassNames = new java.util.LinkedHashSet<>();

    private final java.util.Map<com.oracle.graal.pointsto.meta.AnalysisMethod, Object> accessors = new java.util.concurrent.ConcurrentHashMap<>();

    /** The reflective accessor made for the method, or null when it is not accessed reflectively. */
    public Object getAccessor(com.oracle.graal.pointsto.meta.AnalysisMethod method) {
        return accessors.get(method);
    }

    /** The names of the classes that reflection looked up by name, found or not. */
    public java.util.Set<String> getKnownClassNames() {
        return knownClassNames;
    }
}
