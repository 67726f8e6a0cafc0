// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.stack;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.word.Pointer;

/** Walks the frames of a thread's stack; the stacks of compiled code exist only in a built image. */
public final class JavaStackWalker {
    private JavaStackWalker() {
    }

    /** Outside a built image the thread runs no compiled code: the walk finds no frame to visit and is complete. */
    public static boolean walkCurrentThread(Pointer startSP, StackFrameVisitor visitor) {
        return true;
    }

    public static boolean walkThread(IsolateThread thread, StackFrameVisitor visitor) {
        throw new UnsupportedOperationException("the stacks of compiled code exist only in a built image");
    }
}
