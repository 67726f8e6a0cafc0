// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

public class Mman {

    public static class NoTransitions {
    }
}
