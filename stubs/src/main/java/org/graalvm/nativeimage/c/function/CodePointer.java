// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.function;

import org.graalvm.word.PointerBase;

/** The address of machine code. */
public interface CodePointer extends PointerBase {
}
