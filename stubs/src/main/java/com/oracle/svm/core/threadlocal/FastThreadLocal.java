// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

/** A variable with one value for each thread, kept in the thread's own data in an image. */
public abstract class FastThreadLocal {
    private final String name;

    FastThreadLocal(String name) {
        this.name = name;
    }
}
