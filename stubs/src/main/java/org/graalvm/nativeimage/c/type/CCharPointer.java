// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import org.graalvm.word.PointerBase;

/** A pointer to C chars. */
public interface CCharPointer extends PointerBase {
    byte read(int index);

    void write(int index, byte value);

    /** Writes at index 0. */
    void write(byte value);
}
