// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

public class Mman {

    /** The functions, called without a thread state transition. */
    public static class NoTransitions {
        public static int mprotect(PointerBase addr, UnsignedWord len, int prot) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }

        public static int munmap(PointerBase addr, UnsignedWord len) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }
    }
}
