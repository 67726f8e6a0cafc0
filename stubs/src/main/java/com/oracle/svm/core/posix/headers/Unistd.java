// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;

/** The C functions of unistd.h. */
public class Unistd {
    public static int SEEK_SET() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int SEEK_CUR() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int getpid() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int getegid() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int getpagesize() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static SignedWord lseek(int fd, SignedWord offset, int whence) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    /** The same functions, called without a thread state transition. */
    public static class NoTransitions {
        public static int close(int fd) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }

        public static SignedWord read(int fd, PointerBase buf, UnsignedWord nbytes) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }

        public static SignedWord lseek(int fd, SignedWord offset, int whence) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }
    }
}
