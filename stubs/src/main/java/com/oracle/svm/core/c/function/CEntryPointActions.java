// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c.function;

import org.graalvm.nativeimage.c.type.CCharPointer;

/** What an entry point's prologue and epilogue do; isolates exist only in a built image. */
public final class CEntryPointActions {
    private CEntryPointActions() {
    }

    /** Creates an isolate and enters it; returns 0 or an error code. */
    public static int enterCreateIsolate(CEntryPointCreateIsolateParameters parameters) {
        throw new UnsupportedOperationException("isolates exist only in a built image");
    }

    /** Ends the process with the code and message. */
    public static void failFatally(int code, CCharPointer message) {
        throw new UnsupportedOperationException("isolates exist only in a built image");
    }
}
