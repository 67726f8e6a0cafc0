// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.stack;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.deopt.DeoptimizedFrame;

import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.Pointer;

/** Visits the frames of a stack walk; returns false to end the walk. */
public abstract class StackFrameVisitor {
    protected abstract boolean visitFrame(Pointer sp, CodePointer ip, CodeInfo codeInfo, DeoptimizedFrame deoptimizedFrame);
}
