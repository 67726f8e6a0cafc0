// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class NativeImageClassLoaderSupport {

    public void propagateQualifiedExports(String arg0, String arg1) {
    }

    public Object preserveAllOrigin() {
        return null;
    }

    public Object preserveClassPathOrigin() {
        return null;
    }

    private final java.lang.module.ModuleFinder modulePathsFinder = java.lang.module.ModuleFinder.of();

    public java.lang.module.ModuleFinder getModulePathsFinder() {
        return modulePathsFinder;
    }
}
