// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.isolated;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.word.PointerBase;

/** A thread of the isolate that asked for a compilation; such threads exist only in a built image. */
public abstract class ClientIsolateThread extends IsolateThread implements PointerBase {
}
