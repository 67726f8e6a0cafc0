// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import org.graalvm.word.PointerBase;

/** Holds an object in place in the heap until closed, so native code can use its address. */
public class PinnedObject implements AutoCloseable {
    /**
     * The object is ignored and nothing is pinned in this stub, unlike the builder's API, which
     * pins it until closed.
     */
    public static PinnedObject create(Object object) {
        return new PinnedObject();
    }

    public <T extends PointerBase> T addressOfArrayElement(int index) {
        throw new UnsupportedOperationException("addresses exist only in a built image");
    }

    @Override
    public void close() {
    }
}
