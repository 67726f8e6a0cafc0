// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

public class Dlfcn {

    public static Object RTLD_DEFAULT() {
        return null;
    }

    public static int RTLD_LAZY() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int RTLD_GLOBAL() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static class NoTransitions {
    }
}
