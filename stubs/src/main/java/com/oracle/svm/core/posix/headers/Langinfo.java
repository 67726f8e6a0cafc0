// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;

/** The locale data of langinfo.h: C functions, bound only in a built image. */
public class Langinfo {
    public static native CCharPointer nl_langinfo(int item);
}
