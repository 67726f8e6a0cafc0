// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers.darwin;

import org.graalvm.word.PointerBase;

/** The file status of sys/stat.h on Darwin. */
public class DarwinStat {
    /** struct stat64. */
    public interface stat64 extends PointerBase {
        long st_size();
    }

    /** The functions, called without a thread state transition. */
    public static class NoTransitions {
        public static int fstat64(int fd, stat64 buf) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }
    }
}
