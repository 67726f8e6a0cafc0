// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.core.threadlocal;

import org.graalvm.word.Pointer;

/** A short in the image's thread-local area; it exists only in a built image. */
public class FastThreadLocalShort {
    private int maxOffset = Integer.MAX_VALUE;

    /** Places the value at most at this offset of the thread-local area. */
    public FastThreadLocalShort setMaxOffset(int offset) {
        this.maxOffset = offset;
        return this;
    }

    public Pointer getAddress() {
        throw new UnsupportedOperationException("thread-local values exist only in a built image");
    }
}
