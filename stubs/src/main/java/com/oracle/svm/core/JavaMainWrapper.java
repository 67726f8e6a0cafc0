// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;

/** Runs the application's main method in an isolate. */
public class JavaMainWrapper {
    /** The parameters with which the main entry point creates its isolate. */
    public static final CGlobalData<CEntryPointCreateIsolateParameters> MAIN_ISOLATE_PARAMETERS = CGlobalDataFactory.createBytes(() -> new byte[64], "main_isolate_parameters");

    /** Runs main in the current isolate and returns the exit code; isolates exist only in a built image. */
    public static int run(int argc, org.graalvm.nativeimage.c.type.CCharPointerPointer argv) {
        throw new UnsupportedOperationException("isolates exist only in a built image");
    }

    public static int runCore() {
        throw new UnsupportedOperationException("isolates exist only in a built image");
    }
}
