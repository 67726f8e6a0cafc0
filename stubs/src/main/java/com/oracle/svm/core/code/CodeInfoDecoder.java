// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import org.graalvm.nativeimage.c.function.CodePointer;

/** Decodes the code information of compiled methods; it exists only in a built image. */
public class CodeInfoDecoder {
    /** Walks the frames, inlined ones included, at an instruction pointer. */
    public static class FrameInfoCursor {
        private FrameInfoQueryResult current;

        public void initialize(CodeInfo info, CodePointer ip, boolean exactIPMatch) {
            throw new UnsupportedOperationException("code information exists only in a built image");
        }

        /**
         * Always false in this stub, so a walk sees no frame; the real cursor moves to the next
         * frame while one remains.
         */
        public boolean advance() {
            return false;
        }

        public FrameInfoQueryResult get() {
            return current;
        }
    }
}
