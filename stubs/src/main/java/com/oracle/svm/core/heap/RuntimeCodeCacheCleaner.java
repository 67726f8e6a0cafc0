// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

/** Frees the runtime-compiled code whose objects the collector found unreachable. */
public final class RuntimeCodeCacheCleaner {
    /** Classes that run-time compiled code may use without keeping them alive. */
    public static final Class<?>[] CLASSES_ASSUMED_REACHABLE = {String.class, Class.class};
}
