// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;

/** The file functions of stdio.h: C functions, bound only in a built image. */
public class Stdio {
    public static native int rename(CCharPointer oldpath, CCharPointer newpath);
}
