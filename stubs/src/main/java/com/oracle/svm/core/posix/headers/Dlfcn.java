// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.PointerBase;

import jdk.graal.compiler.word.Word;

public class Dlfcn {

    /** The pseudo handle that looks a symbol up in the default order of the loaded objects. */
    public static PointerBase RTLD_DEFAULT() {
        // Null here; the real value comes from dlfcn.h and differs on Darwin.
        return Word.nullPointer();
    }

    /** The address of {@code symbol} in the object of {@code handle}; null when it is not there. */
    public static <T extends PointerBase> T dlsym(PointerBase handle, CCharPointer symbol) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int RTLD_LAZY() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int RTLD_GLOBAL() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static class NoTransitions {
        /** dlsym without a transition to native code; only a built image has C functions. */
        public static <T extends PointerBase> T dlsym(PointerBase handle, CCharPointer symbol) {
            return Dlfcn.dlsym(handle, symbol);
        }
}
}
