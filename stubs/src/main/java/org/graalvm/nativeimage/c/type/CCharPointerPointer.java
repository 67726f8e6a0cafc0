// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import org.graalvm.word.PointerBase;

/** A pointer to pointers to C chars. */
public interface CCharPointerPointer extends PointerBase {
    CCharPointer read(int index);
}
