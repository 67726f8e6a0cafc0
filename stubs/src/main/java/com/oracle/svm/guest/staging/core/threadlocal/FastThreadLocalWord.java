// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.core.threadlocal;

import org.graalvm.word.WordBase;

/** A word for each thread. */
public final class FastThreadLocalWord<T extends WordBase> {

    private final ThreadLocal<T> value = new ThreadLocal<>();

    FastThreadLocalWord() {
    }

    public T get() {
        return value.get();
    }

    public void set(T newValue) {
        value.set(newValue);
    }
}
