package com.oracle.svm.enterprise.profiling.framework;

import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CLibrary;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

/**
 * C functions that the instrumentation calls without a thread transition, so that the calls
 * themselves are not instrumented.
 */
public class UninstrumentedLibC {
    /**
     * No thread transition: the callee runs while the thread is still in Java state, so it must
     * not call back into Java.
     */
    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    @CLibrary(value = "libchelper", requireStatic = true)
    public static native UnsignedWord exitWithMessage(int exitCode, CCharPointer message);

    /**
     * calloc returns zeroed memory, or null when the allocation fails.
     */
    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native <T extends PointerBase> T calloc(UnsignedWord numberOfElements, UnsignedWord bytesPerElement);
}
