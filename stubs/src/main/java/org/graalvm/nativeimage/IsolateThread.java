// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import org.graalvm.word.PointerBase;

/** A thread of an isolate, as a word; such threads exist only in a built image. */
public abstract class IsolateThread implements PointerBase {
}
