/*
 * Runtime decompression hook: the singleton lookup is folded at compile time, and the
 * uninterruptible decompress expands srcSize bytes at srcStart into the dstSize-byte area at
 * dstStart.
 */
package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.shared.Uninterruptible;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

public abstract class CodeDecompressor {
    /**
     * Callers compare the result of decompress with this code to detect success.
     */
    public static final int DECOMPRESS_SUCCESS_CODE = 0;

    @Fold
    public static CodeDecompressor singleton() {
        return ImageSingletons.lookup(CodeDecompressor.class);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public abstract int decompress(Pointer srcStart, UnsignedWord srcSize, Pointer dstStart, UnsignedWord dstSize);
}
