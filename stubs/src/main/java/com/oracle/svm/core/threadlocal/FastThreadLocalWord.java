// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

import org.graalvm.word.WordBase;

/** A thread-local word value. */
public final class FastThreadLocalWord<T extends WordBase> extends FastThreadLocal {
    private final ThreadLocal<T> value = new ThreadLocal<>();

    FastThreadLocalWord(String name) {
        super(name);
    }
}
