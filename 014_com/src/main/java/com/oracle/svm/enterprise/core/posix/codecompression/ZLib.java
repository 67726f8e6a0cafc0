/*
 * Native bindings to the z library, with declarations resolved against zlib.h through
 * ZLibDirectives. The bindings cover four zlib constants, the init, inflate, end and version
 * functions, and write-only access to four z_stream fields. ZLibCodeDecompressor calls them in a
 * fixed order: init with the version string, set the buffer fields, inflate, then end.
 */
package com.oracle.svm.enterprise.core.posix.codecompression;

import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.constant.CConstant;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CLibrary;
import org.graalvm.nativeimage.c.struct.AllowNarrowingCast;
import org.graalvm.nativeimage.c.struct.CField;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

@CLibrary("z")
@CContext(ZLibDirectives.class)
final class ZLib {
    /**
     * Each value is read from the C macro of the same name when the image is built, not hard-coded
     * in Java.
     */
    static final class Constants {
        @CConstant("Z_OK")
        static native int ok();

        @CConstant("MAX_WBITS")
        static native int maxWBits();

        @CConstant("Z_FINISH")
        static native int finish();

        @CConstant("Z_STREAM_END")
        static native int streamEnd();
    }

    /**
     * NO_TRANSITION skips the thread-state change around each call, which lets the uninterruptible
     * decompress method use them.
     */
    static final class NoTransition {
        /**
         * The version string and struct size let zlib check that the caller's z_stream layout
         * matches the library's.
         */
        @CFunction(value = "inflateInit2_", transition = CFunction.Transition.NO_TRANSITION)
        static native int inflateInit2(ZStream strm, int windowBits, CCharPointer version, int streamSize);

        @CFunction(value = "inflate", transition = CFunction.Transition.NO_TRANSITION)
        static native int inflate(ZStream strm, int flush);

        @CFunction(value = "inflateEnd", transition = CFunction.Transition.NO_TRANSITION)
        static native int inflateEnd(ZStream strm);

        @CFunction(transition = CFunction.Transition.NO_TRANSITION)
        static native CCharPointer zlibVersion();
    }

    /**
     * Only setters are declared because the decompressor never reads fields back; zlib reports
     * results through its return codes.
     */
    @CStruct(value = "z_stream")
    interface ZStream extends PointerBase {
        @CField("next_in")
        void setNextIn(Pointer nextIn);

        @CField("next_out")
        void setNextOut(Pointer nextOut);

        /**
         * avail_in and avail_out are narrower than a word in C, so the value is truncated to the
         * field's width when stored.
         */
        @CField("avail_in")
        @AllowNarrowingCast
        void setAvailIn(UnsignedWord availIn);

        @CField("avail_out")
        @AllowNarrowingCast
        void setAvailOut(UnsignedWord availOut);
    }
}
