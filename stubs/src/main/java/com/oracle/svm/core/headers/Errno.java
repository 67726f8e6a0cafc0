// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;

/** errno and its messages: C functions, bound only in a built image. */
public class Errno {
    public static native int errno();

    public static native void set_errno(int value);

    public static native CCharPointer strerror(int errnum);
}
