// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;

/** The environment functions of stdlib.h: C functions, bound only in a built image. */
public class Stdlib {
    public static native CCharPointer getenv(CCharPointer name);

    public static native int setenv(CCharPointer name, CCharPointer value, int overwrite);

    public static native int unsetenv(CCharPointer name);
}
