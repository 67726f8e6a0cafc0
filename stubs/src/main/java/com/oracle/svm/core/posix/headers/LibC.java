// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;

/** Memory functions of string.h: C functions, bound only in a built image. */
public class LibC {
    public static native <T extends PointerBase> T memmove(PointerBase dest, PointerBase src, UnsignedWord n);

    public static native <T extends PointerBase> T memcpy(PointerBase dest, PointerBase src, UnsignedWord n);

    public static native <T extends PointerBase> T memset(PointerBase s, SignedWord c, UnsignedWord n);
}
