// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

/** The system call entry of unistd.h: C functions, bound only in a built image. */
public class Syscall {
    public static native int syscall(int number);

    public static native int syscall(int number, int arg1);

    public static native int syscall(int number, int arg1, int arg2);

    public static native int syscall(int number, int arg1, int arg2, int arg3);
}
