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
}
