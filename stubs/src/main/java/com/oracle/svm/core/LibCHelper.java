// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.c.type.CCharPointerPointer;

/** Helpers of the C library: C functions, bound only in a built image. */
public class LibCHelper {
    public static native CCharPointerPointer getEnviron();
}
