// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CIntPointer;

/** Waiting for child processes, of sys/wait.h: C functions, bound only in a built image. */
public class Wait {
    public static native int wait(CIntPointer statLoc);

    public static native int waitpid(int pid, CIntPointer statLoc, int options);
}
