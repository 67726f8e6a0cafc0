// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import org.graalvm.word.PointerBase;

/** A pointer to memory of no declared type. */
public interface VoidPointer extends PointerBase {
}
