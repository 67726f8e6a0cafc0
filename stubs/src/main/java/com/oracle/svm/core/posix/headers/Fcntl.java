// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.word.PointerBase;

import org.graalvm.nativeimage.c.type.CCharPointer;

/** The C functions and constants of fcntl.h. */
public class Fcntl {
    public static int O_RDONLY() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    /** The same functions, called without a thread state transition. */
    public static class NoTransitions {
        public static int open(CCharPointer pathname, int flags, int mode) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }
    }

    /** struct flock */
    public interface flock extends PointerBase {
    }

    public static native int fcntl(int fd, int cmd);

    public static native int fcntl(int fd, int cmd, int arg);

    public static native int fcntl(int fd, int cmd, flock arg);

    public static native int open(CCharPointer pathname, int flags, int mode);
}
