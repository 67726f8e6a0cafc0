// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import org.graalvm.word.PointerBase;

/** A pointer to C ints. */
public interface CIntPointer extends PointerBase {

    int read();

    void write(int arg0);
}
