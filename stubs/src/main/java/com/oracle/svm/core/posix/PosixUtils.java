// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix;

import org.graalvm.word.PointerBase;

import java.io.FileDescriptor;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.UnsignedWord;

/** Helpers on POSIX file descriptors; the C calls exist only in a built image. */
public class PosixUtils {
    public static boolean writeBytes(FileDescriptor descriptor, CCharPointer bytes, UnsignedWord length) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int getFD(FileDescriptor descriptor) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static <T extends PointerBase> T dlopen(String file, int mode) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static <T extends PointerBase> T dlsym(PointerBase handle, String name) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static String dlerror() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static String setLocale(int category, String locale) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }
}
