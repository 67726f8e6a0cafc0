// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

/** A variable with one value for each thread, kept in the thread's own data in an image. */
public abstract class FastThreadLocal {
    private final String name;
    private int maxOffset = Integer.MAX_VALUE;

    FastThreadLocal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Asks that the value lie at most this many bytes into the thread's data. */
    @SuppressWarnings("unchecked")
    public <T extends FastThreadLocal> T setMaxOffset(int offset) {
        this.maxOffset = offset;
        return (T) this;
    }

    public int getMaxOffset() {
        return maxOffset;
    }
}
