// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import org.graalvm.word.PointerBase;

/** An isolate: a heap of its own; isolates exist only in a built image. */
public interface Isolate extends PointerBase {
}
