// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.reflect;

public class ReflectionHostedSupport {

    private final java.util.Set<String> knownClassNames = new java.util.LinkedHashSet<>();

    /** The names of the classes that reflection looked up by name, found or not. */
    public java.util.Set<String> getKnownClassNames() {
        return knownClassNames;
    }
}
