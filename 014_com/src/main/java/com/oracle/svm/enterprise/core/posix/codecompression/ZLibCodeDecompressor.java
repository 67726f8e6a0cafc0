/*
 * Inflates a gzip-wrapped buffer into a caller-supplied output buffer in a single zlib pass. It
 * returns 0 when the whole stream ends inside the buffer and -1 on any failure.
 */
package com.oracle.svm.enterprise.core.posix.codecompression;

import com.oracle.svm.core.headers.LibC;
import com.oracle.svm.enterprise.core.codecompression.CodeDecompressor;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

@CContext(ZLibDirectives.class)
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class ZLibCodeDecompressor extends CodeDecompressor {
    /**
     * The only failure value returned, whether init or inflate fails.
     */
    private static final int DECOMPRESS_ERROR_CODE = -1;

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int decompress(Pointer compressedInputStart, UnsignedWord compressedInputSize, Pointer outputStart, UnsignedWord outputBufferSize) {
        // The stream lives on the stack, so nothing must be freed apart from zlib's internal
        // state. Zeroing leaves the allocator fields null, which makes zlib use its default
        // allocators.
        var strm = (ZLib.ZStream) StackValue.get(ZLib.ZStream.class);
        LibC.memset(strm, Word.zero(), SizeOf.unsigned(ZLib.ZStream.class));

        // Adding 16 to the window bits makes zlib expect a gzip header.
        int windowBits = ZLib.Constants.maxWBits() + 16;
        // With MAX_WBITS at 15, windowBits is 31.
        int result = ZLib.NoTransition.inflateInit2(strm, windowBits, ZLib.NoTransition.zlibVersion(), SizeOf.get(ZLib.ZStream.class));
        if (result != ZLib.Constants.ok()) {
            return DECOMPRESS_ERROR_CODE;
        }

        // Buffers are set after init. zlib reads and writes memory only through these pointers and
        // counts.
        strm.setNextIn(compressedInputStart);
        strm.setAvailIn(compressedInputSize);
        strm.setNextOut(outputStart);
        strm.setAvailOut(outputBufferSize);

        // Z_FINISH asks for the whole stream in one call, so the output buffer must already be
        // large enough.
        result = ZLib.NoTransition.inflate(strm, ZLib.Constants.finish());

        // Runs on every path past init to release the state that init allocated. Its return code
        // is ignored.
        ZLib.NoTransition.inflateEnd(strm);

        // Anything other than Z_STREAM_END counts as failure, including a too-small output buffer
        // that leaves the stream unfinished.
        return result == ZLib.Constants.streamEnd() ? 0 : DECOMPRESS_ERROR_CODE;
    }
}
