// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

import java.util.function.IntSupplier;

import org.graalvm.word.PointerBase;

/** Bytes of each thread, of a size known when the image is built; they exist only in a built image. */
public final class FastThreadLocalBytes<T extends PointerBase> {
    private final IntSupplier sizeSupplier;

    FastThreadLocalBytes(IntSupplier sizeSupplier) {
        this.sizeSupplier = sizeSupplier;
    }

    public int getSize() {
        return sizeSupplier.getAsInt();
    }

    /** The address of the current thread's bytes. */
    public T getAddress() {
        throw new UnsupportedOperationException("thread-local bytes exist only in a built image");
    }
}
