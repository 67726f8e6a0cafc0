// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import org.graalvm.word.PointerBase;

/** A pointer to C longs. */
public interface CLongPointer extends PointerBase {
    long read();

    long read(int index);

    void write(int index, long value);

    /**
     * Gives null in this stub; the real pointer gives the address of the element.
     */
    default CLongPointer addressOf(Object arg0) {
        return null;
    }
}
