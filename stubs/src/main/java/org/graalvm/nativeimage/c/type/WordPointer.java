// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import org.graalvm.word.Pointer;

import org.graalvm.word.PointerBase;
import org.graalvm.word.WordBase;

/** A pointer to words. */
public interface WordPointer extends PointerBase {
    <T extends WordBase> T read();

    /** The word at the index, counted in words from this address. */
    <T extends WordBase> T read(int index);

    /**
     * Does nothing in this stub; the real pointer writes the word at this address.
     */
    default void write(Pointer arg0) {
    }
}
