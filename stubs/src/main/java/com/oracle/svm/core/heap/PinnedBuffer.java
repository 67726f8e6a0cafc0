// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import java.nio.Buffer;

import org.graalvm.word.PointerBase;

/** Holds the memory of a buffer in place until closed, so native code can use its address. */
public final class PinnedBuffer implements AutoCloseable {
    private final Buffer buffer;

    private PinnedBuffer(Buffer buffer) {
        this.buffer = buffer;
    }

    public static PinnedBuffer open(Buffer buffer) {
        return new PinnedBuffer(buffer);
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public <T extends PointerBase> T addressOf(int index) {
        throw new UnsupportedOperationException("addresses exist only in a built image");
    }

    /**
     * Nothing is pinned in this stub, so closing releases nothing.
     */
    @Override
    public void close() {
    }
}
