// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

/** Advisory file locks of sys/file.h: C functions, bound only in a built image. */
public class File {
    public static native int flock(int fd, int operation);
}
